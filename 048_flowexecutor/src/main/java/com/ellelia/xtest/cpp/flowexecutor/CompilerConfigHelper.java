/*
 * Turns the compiler options given on the command line into either console output followed by a
 * stop, or a compiler family stored in the preferences and then validated. handleCompilerConfig
 * first initializes the known compilers from the preferences, then looks at -detectcompiler,
 * -listcompilers and -compiler in that order. Whenever the first two act, they end by throwing
 * BreakExecutionException, so the later options are not reached. Informational stops pass code 0
 * and errors pass 138. prepareCompilerOptionValue builds the suggested option text that
 * printCompilerConfigHint prints, both for executables named with -detectcompiler and for
 * compilers found on the PATH after a failed validation.
 */
package com.ellelia.xtest.cpp.flowexecutor;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.flowexecutor.commandline.CommandLineContributor;
import com.ellelia.xtest.cpp.util.BreakExecutionException;
import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.cpp.util.build.CompilersInitializationException;
import com.ellelia.xtest.cpp.util.build.InvalidCompilerConfigException;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.commandline.UCommandLine;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Helper that provides infrastructure for handling compiler configuration
 * input provided by CLI
 */
class CompilerConfigHelper {

	/**
	 * Only static methods are used; the class is never instantiated.
	 */
	private CompilerConfigHelper() {
		
	}
	
  /**
	 * Method does the following
	 * <ul>
	 * 		<li>initializes available compiler families
	 * 		<li>check if compiler family was detected or set on command line
	 * </ul>
	 * @param commandLineData
	 * @param context
	 * @throws BreakExecutionException
	 */
  static void handleCompilerConfig( ICommandLineData commandLineData, IParasoftServiceContext context )
    throws BreakExecutionException {
    // The same Properties object feeds compiler initialization and later receives the -compiler
    // value, so the validation at the end reads whatever family that option set.
    Properties config = context.getPreferences();
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    try {
      // Initialization comes before any option is looked at; if it fails, execution stops with the
      // exception's message and code 138.
      UCompiler.initializeCompilers( config, console );
    } catch( CompilersInitializationException e ) {
      throw new BreakExecutionException( e.getMessage(), e, 138 );
    }
    
    // At most one argument list is handled: each branch inside the loop throws, so later
    // occurrences of the option are never read.
    if( commandLineData.hasOption( "-detectcompiler", CommandLineContributor.ID ) ) { //$NON-NLS-1$
      List<String[]> arguments = commandLineData.getOptionArguments( "-detectcompiler", CommandLineContributor.ID ); //$NON-NLS-1$
      // A null list or lists with no elements fall through to the remaining options without
      // stopping.
      if( arguments != null ) {
        for( String[] asArguments : arguments ) {
          if( asArguments.length < 1 ) continue;
          String sCompilersToDetect = asArguments[0];
          console.writeln( Messages.CompilerConfigHelper_AUTODETECTING_COMPILER_CONFIG );
          if( sCompilersToDetect != null && !sCompilersToDetect.isEmpty() ) {
            // Executables are separated by semicolons and each is detected on its own; for
            // example, "c1;;c2" yields "c1", "" and "c2", and the empty middle entry also goes to
            // detection.
            String[] executables = sCompilersToDetect.split( ";" );
            // Insertion order keeps the suggested option in command-line order; a repeated
            // executable collapses into one entry.
            Map<String, String> executable2family = new LinkedHashMap<String, String>();
            List<String> notDetectedExecutables = new ArrayList<String>();
            for( String executable : executables ) {
              // A null family means the executable was not recognized, so it is listed in the
              // error block instead.
              String family = UCompiler.autoDetectCompilerID( new String[] { executable }, null, null );
              if( family != null ) {
                executable2family.put( executable, family );
              } else {
                notDetectedExecutables.add( executable );
              }
            }

            // The hint and the not-detected block are independent, so a mixed list prints both.
            if( executable2family.size() > 0 ) {
              StringBuilder cliResult = new StringBuilder();
              StringBuilder propertiesResult = new StringBuilder();
              prepareCompilerOptionValue( executable2family, cliResult, propertiesResult );
              console.separator();
              printCompilerConfigHint( console, cliResult.toString(), propertiesResult.toString() );
            }

            if( notDetectedExecutables.size() > 0 ) {
              console.separator( MessageSeverity.HIGH );
              console.writeln( Messages.CompilerConfigHelper_COULD_NOT_DETECT_CONFIG, MessageSeverity.HIGH );
              for( String executable : notDetectedExecutables ) {
                console.writeln( "  " + executable, MessageSeverity.HIGH ); //$NON-NLS-1$
              }

              console.writeln( Messages.CompilerConfigHelper_HINT_BE_SURE_COMPILER_IS_CORRECTLY_SPECIFIED, MessageSeverity.HIGH );
              console.writeln( Messages.CompilerConfigHelper_HINT_BE_SURE_COMPILER_IS_AVAILABLE_ON_PATH, MessageSeverity.HIGH );
              if( UArch.isWindowsOS() ) {
                // This extra hint is printed only on Windows.
                console.writeln( Messages.CompilerConfigHelper_HINT_BE_SURE_COMPILER_IS_VALID_EXECUTABLE, MessageSeverity.HIGH );
              }
              console.writeln( Messages.CompilerConfigHelper_HINT_BE_SURE_COMPILER_IS_SUPPORTED, MessageSeverity.HIGH );
              console.writeln( Messages.CompilerConfigHelper_HINT_USE_LIST_COMPILERS_OPTION, MessageSeverity.HIGH );
            }
            
            // Detection always stops the run with code 0 once it has printed its results, even if
            // no executable was detected.
            throw new BreakExecutionException( "-detect-compiler option specified", null, 0 ); //$NON-NLS-1$
          } else {
            // A null or empty first argument is reported as an error and stops the run with code
            // 138.
            String sMessage = Messages.CompilerConfigHelper_MISSING_ARGUMENT_FOR_DETECT_COMPILER_OPT;
            console.separator( MessageSeverity.HIGH );
            console.writeln( Messages.getFormatted( Messages.ERROR, new Object[] { sMessage } ), MessageSeverity.HIGH );
            console.writeln( Messages.CompilerConfigHelper_HINT_USE_DETECT_COMPILER_OPTION, MessageSeverity.HIGH );
            throw new BreakExecutionException( sMessage, null, 138 );
          }
        }
      }
    }

    // list available compilers
    if( commandLineData.hasOption( "-listcompilers", CommandLineContributor.ID ) ) { //$NON-NLS-1$
      // @formatter:off
      console.separator();
      console.writeln( Messages.CompilerConfigHelper_AVAILABLE_COMPILER_CONFIGS );
      // Each line shows the compiler name followed by the identifier that -compiler accepts.
      for( Map.Entry<String, String> entry : UCompiler.getCompilerId2CompilerNameSorted() ) {
        console.writeln( "  " + entry.getValue() + " - " + entry.getKey() ); //$NON-NLS-1$
      }
      console.separator();
      console.writeln( Messages.CompilerConfigHelper_HINT_USE_COMPILER_OPTION );
      // @formatter:on    
      throw new BreakExecutionException( "-list-compilers option specified", null, 0 ); //$NON-NLS-1$
    }

    // handle compiler family
    String sCompiler = UCommandLine.getSingleOptionArgument( commandLineData, "-compiler", CommandLineContributor.ID ); //$NON-NLS-1$
    // A value given with -compiler replaces any family already present in the preferences.
    if( sCompiler != null ) {
      config.setProperty( "cpptest.compiler.family", sCompiler ); //$NON-NLS-1$
      console.writeln( Messages.getFormatted(Messages.CompilerConfigHelper_SETTING_COMPILER_TO, new Object[] { sCompiler }), MessageSeverity.LOW );
    }

    // handle auto detected compiler family or compiler family set via CLI
    if( config.getProperty( "cpptest.compiler.family" ) != null ) { //$NON-NLS-1$
      // Validation runs for a family from -compiler or one already in the preferences; with no
      // family set, this check is skipped.
      try {
        UCompiler.validateCompilerConfig( config.getProperty( "cpptest.compiler.family" ) ); //$NON-NLS-1$
      } catch( InvalidCompilerConfigException exc ) {
        handleCompilerConfigException( exc, console );
      }
    }
  }

	/**
	 * Prints information connected with invalid compiler config scenarios. Also interrupts the execution.
	 * 
   * @param exc exception with information
   * @param console console to print information
	 * @throws BreakExecutionException
	 */
	static void handleCompilerConfigException(InvalidCompilerConfigException exc, IConsole console ) throws BreakExecutionException {
	  
		// Prints the exception's message, then hints chosen by its reason, and always ends by
		// throwing with code 138; a reason not listed in the switch gets only the error line.
		console.separator();
    console.writeln( Messages.getFormatted( Messages.ERROR, new Object[] { exc.getMessage() } ), MessageSeverity.HIGH );

		// @formatter:off
    switch( exc.getReason() ){
    case COMPILER_NOT_SET:
      console.writeln( Messages.CompilerConfigHelper_HINT_USE_COMPILER_OPTION,  MessageSeverity.HIGH );
      console.writeln( Messages.CompilerConfigHelper_HINT_USE_DETECT_COMPILER_OPTION,  MessageSeverity.HIGH );
      console.writeln( Messages.CompilerConfigHelper_HINT_USE_LIST_COMPILERS_OPTION,  MessageSeverity.HIGH );
      // Adds ready-to-use hints for compilers found on the PATH.
      handleOnPathCompilersHint( console );
      break;
    case INVALID_CONFIGURATION_DETECTED:
      console.writeln( Messages.CompilerConfigHelper_HINT_SEE_DOCUMENTATION,  MessageSeverity.HIGH );
      break;
    case UNKNWOWN_COMPILER_DETECTED:
      console.writeln( Messages.CompilerConfigHelper_HINT_USE_DETECT_COMPILER_OPTION,  MessageSeverity.HIGH );
      console.writeln( Messages.CompilerConfigHelper_HINT_USE_LIST_COMPILERS_OPTION,  MessageSeverity.HIGH );
      handleOnPathCompilersHint( console );
      break;
    }
    // @formatter:on
		throw new BreakExecutionException( exc.getMessage(), null, 138 );
	}

	/**
	 * Prints hint to properly configure compiler based on compilers autodetected on the PATH
	 */
	private static void handleOnPathCompilersHint( IConsole console ) {
    // If nothing is found, or the result is null, nothing is printed, not even the heading.
    Map<String, String> executable2family = UCompiler.autoDetectCompilersOnPath( null, null );
    if( executable2family == null || executable2family.isEmpty() ) return;

    console.writeln( Messages.CompilerConfigHelper_HINT_COMPILERS_ON_PATH );
    Set<String> alreadyUsedCompilerName = new HashSet<String>();
    int longestExec = 0;
    for( Map.Entry<String,String> e : executable2family.entrySet() ) {
      longestExec = Math.max( longestExec, e.getKey().length() );
    }
    for( Map.Entry<String,String> e : executable2family.entrySet() ) {
      String sName = UCompiler.getCompilersName( e.getValue() );
      // Only one hint is printed per compiler name; which executable is shown for a shared name
      // depends on the map's iteration order.
      if( alreadyUsedCompilerName.contains( sName ) ) continue;
      alreadyUsedCompilerName.add( sName );
      
      StringBuilder cliResult = new StringBuilder();
      StringBuilder propsResult = new StringBuilder();
      // Passing a one-entry map means the suggestion is the bare family id, with no executable.
      Map<String,String> currentCompiler = new HashMap<String,String>(); 
      currentCompiler.put( e.getKey(), e.getValue() );
      prepareCompilerOptionValue( currentCompiler, cliResult, propsResult );
      console.separator();
      console.writeln( e.getKey() + " - " + sName ); //$NON-NLS-1$
      printCompilerConfigHint( console, cliResult.toString(), propsResult.toString() );
    }
  }

  /**
   * Sets compilerFamily's parameters to cliResult and propsResult used to generate hint
   */
	private static void prepareCompilerOptionValue( Map<String,String> executable2family, StringBuilder cliResult, StringBuilder propsResult ) {
	  // suggest used configuration
    // format family_name:executable_name;family2_name:executable2_name...
    // for Windows OS executable_name will be equal *path\to\executable*
    if( executable2family != null && executable2family.size() >= 1 ) {  
      // Builds "family:executable" pairs joined by ';'. On Windows, {"c1" -> "famA",
      // "C:\bin\c2.exe" -> "famB"} gives famA:*c1*;famB:C:\bin\c2.exe.
      StringBuffer result = new StringBuffer();
      // With one entry, only the family is written and the loop stops, so {"c1" -> "famA"} gives
      // "famA" for both outputs.
      boolean bSingleEntry = executable2family.size() == 1;
      for( Iterator<Map.Entry<String, String>> iterator = executable2family.entrySet().iterator(); iterator
          .hasNext(); ) {
        Map.Entry<String, String> entry = iterator.next();
        result.append( entry.getValue() );
        if( bSingleEntry ) break;
        result.append( ':' );
        String executable = entry.getKey();
        // Absolute paths are kept as they are, while relative names get a leading '*', as in *c1.
        if( new File( executable ).isAbsolute() ) {
          result.append( executable );
        } else {
          result.append( '*' ).append( executable );
        }
        // On Windows, a name without ".exe" gets a trailing '*', even when the path is absolute.
        if( UArch.isWindowsOS() && !executable.endsWith( ".exe" ) ) {
          result.append( '*' );
        }
        if( iterator.hasNext() ) {
          result.append( ';' );
        }
      }
      
      String sResultForCLIOption = result.toString();
      // A multi-entry value is wrapped in double quotes for the command line, because it contains
      // ';'.
      if( !bSingleEntry ) {
        sResultForCLIOption = '"' + sResultForCLIOption + '"';
      }
      // The properties form is never quoted, and each backslash is doubled, so C:\bin becomes
      // C:\\bin.
      String sResultForProperties = result.toString().replace( "\\", "\\\\" ); //$NON-NLS-1$ //$NON-NLS-2$
      
      // Results are appended to the caller's builders; a null or empty map leaves them unchanged.
      cliResult.append( sResultForCLIOption );
      propsResult.append( sResultForProperties );
    }
  }

	/**
	 * Prints hint with information about available compiler configuration
	 */
  private static void printCompilerConfigHint( IConsole console, String sCLIOption, String sLocalSettingsOption ) {
    // @formatter:off
    console.writeln( Messages.getFormatted(
            Messages.CompilerConfigHelper_HINT_COMPILER_CONFIG,
            new Object[] { sCLIOption, sLocalSettingsOption }) );
    // @formatter:on
  }
}
