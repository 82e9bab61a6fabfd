package com.ellelia.xtest.cpp.util.build;

import com.ellelia.xtest.common.process.OptionTokenizer;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.natives.NativeCodeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Splits a compiler command line into compiler options, linker options and the C, C++ and other
 * source files it compiles, using the option table of the compiler configuration
 * (<code>compiler.properties</code>):
 * <ul>
 * <li><code>options.with.argument</code> - options whose value is the next argument (or written
 * joined to them, e.g. <code>-Iinc</code>),</li>
 * <li><code>options.linker</code> - options (and option prefixes ending with ',') for the linker,</li>
 * <li><code>options.dropped</code> - options that only direct the output of the compilation,</li>
 * <li><code>c.extensions</code>, <code>cpp.extensions</code> - extensions of C and C++ sources,</li>
 * <li><code>language.option</code> - option choosing the language of the following files (value
 * <code>c</code>, <code>c++</code> or <code>none</code>).</li>
 * </ul>
 * A file of another extension is a source when the filter of uncategorized files accepts it, an
 * input of the linker otherwise. Arguments <code>@file</code> are replaced with the options read
 * from the file.
 */
public class NativeOptionsFilter {

  static final String OPTIONS_WITH_ARGUMENT_KEY = "options.with.argument"; //$NON-NLS-1$
  static final String LINKER_OPTIONS_KEY = "options.linker"; //$NON-NLS-1$
  static final String DROPPED_OPTIONS_KEY = "options.dropped"; //$NON-NLS-1$
  static final String C_EXTENSIONS_KEY = "c.extensions"; //$NON-NLS-1$
  static final String CPP_EXTENSIONS_KEY = "cpp.extensions"; //$NON-NLS-1$
  static final String LANGUAGE_OPTION_KEY = "language.option"; //$NON-NLS-1$

  /**
   * Tells the file names to take as sources when their extension is neither a C nor a C++ one.
   */
  public static class OptionFilter {

    private final Pattern _pattern;

    /**
     * @param sPattern regular expression matching the whole file name
     * @param bCaseSensitive whether the match is case sensitive
     */
    public OptionFilter( String sPattern, boolean bCaseSensitive ) {
      _pattern = Pattern.compile( sPattern, bCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE );
    }

    public boolean accept( String sFileName ) {
      return _pattern.matcher( sFileName ).matches();
    }
  }

  private final String _sCompilerId;
  private final OptionFilter _uncategorizedFilesFilter;

  public NativeOptionsFilter( String sCompilerId, OptionFilter uncategorizedFilesFilter ) {
    _sCompilerId = sCompilerId;
    _uncategorizedFilesFilter = uncategorizedFilesFilter;
  }

  /**
   * Splits the command line (the compiler executable first).
   * @param asCommandLine the command line
   * @param sWorkingDir folder the command runs in (for <code>@file</code> arguments)
   * @throws NativeCodeException if the compiler has no configuration
   */
  public void parseCommandLine( String[] asCommandLine, String sWorkingDir, List<String> outCompilerOptions,
    List<String> outLinkerOptions, List<String> outCFiles, List<String> outCppFiles, List<String> outDefaultFiles )
    throws NativeCodeException {
    // Checked first because every table below comes from the configuration; an unknown id would
    // leave them all empty.
    if( !CompilersManager.isValidFamilyId( _sCompilerId ) ) {
      throw new NativeCodeException( "No compiler configuration for compiler " + _sCompilerId ); //$NON-NLS-1$
    }
    Set<String> withArgument = getSet( OPTIONS_WITH_ARGUMENT_KEY );
    Set<String> linker = getSet( LINKER_OPTIONS_KEY );
    Set<String> dropped = getSet( DROPPED_OPTIONS_KEY );
    Set<String> cExtensions = getSet( C_EXTENSIONS_KEY );
    Set<String> cppExtensions = getSet( CPP_EXTENSIONS_KEY );
    // This is null when the compiler has no language option; files are then placed by extension
    // only.
    String sLanguageOption = CompilersManager.getCompilerProperty( _sCompilerId, LANGUAGE_OPTION_KEY );

    // Response files are expanded once, before the scan; options read from them are not expanded
    // again.
    String[] asArgs = expandResponseFiles( asCommandLine, sWorkingDir );
    String sLanguage = null;
    // Starts at 1 to skip the executable.
    for( int i = 1; i < asArgs.length; i++ ) {
      String sArg = asArgs[i];
      if( sArg.isEmpty() ) {
        continue;
      }
      // A lone "-" is not an option and goes to the file branch.
      if( sArg.startsWith( "-" ) && (sArg.length() > 1) ) { //$NON-NLS-1$
        String sOption = sArg;
        String sValue = null;
        if( withArgument.contains( sArg ) ) {
          // A separate value is consumed here, so a dropped option drops its value too. As the
          // last argument the option gets no value.
          sValue = (i + 1 < asArgs.length) ? asArgs[++i] : null;
        } else {
          // Joined form: with "-I" listed, "-Iinc" gives option "-I" and value "inc".
          String sPrefix = findPrefix( sArg, withArgument );
          if( sPrefix != null ) {
            sOption = sPrefix;
            sValue = sArg.substring( sPrefix.length() );
          }
        }
        // For example "-x c++" or "-xc++" when "-x" is the language option. The value "none"
        // returns to placement by extension. Without a value the option is handled like any other.
        if( (sLanguageOption != null) && sLanguageOption.equals( sOption ) && (sValue != null) ) {
          // the language of the files that follow
          sLanguage = "none".equals( sValue ) ? null : sValue; //$NON-NLS-1$
          continue;
        }
        List<String> out;
        if( dropped.contains( sOption ) ) {
          continue;
        } else if( linker.contains( sOption ) || isPrefixedOption( sOption, linker ) ) {
          out = outLinkerOptions;
        } else {
          out = outCompilerOptions;
        }
        out.add( sArg );
        // The value is added only when it was a separate argument; in the joined form sArg already
        // holds it.
        if( (sValue != null) && sArg.equals( sOption ) ) {
          out.add( sValue );
        }
      } else {
        String sExtension = getExtension( sArg );
        // A language set by the option overrides the extension; any language value other than c
        // and c++ sends files past both lists.
        if( "c".equals( sLanguage ) || ((sLanguage == null) && cExtensions.contains( sExtension )) ) { //$NON-NLS-1$
          outCFiles.add( sArg );
        } else if( "c++".equals( sLanguage ) || ((sLanguage == null) && cppExtensions.contains( sExtension )) ) { //$NON-NLS-1$
          outCppFiles.add( sArg );
        } else if( (_uncategorizedFilesFilter != null) && _uncategorizedFilesFilter.accept( sArg ) ) {
          outDefaultFiles.add( sArg );
        } else {
          // Not a source: passed to the linker.
          outLinkerOptions.add( sArg );
        }
      }
    }
  }

  private Set<String> getSet( String sKey ) {
    String sValue = CompilersManager.getCompilerProperty( _sCompilerId, sKey );
    Set<String> result = new HashSet<String>();
    if( sValue != null ) {
      // This is a whitespace-separated list. A blank value splits into one empty string, which is
      // removed below.
      result.addAll( Arrays.asList( sValue.trim().split( "\\s+" ) ) ); //$NON-NLS-1$
      result.remove( "" ); //$NON-NLS-1$
    }
    return result;
  }

  /**
   * @return the longest of the options that starts the argument (an option written joined to its
   *         value), <code>null</code> if none
   */
  private static String findPrefix( String sArg, Set<String> options ) {
    String sResult = null;
    for( String sOption : options ) {
      // The argument must be longer than the option, because an exact match is handled by the
      // caller. The longest match wins, so a listed option is not split at a shorter listed one.
      if( sArg.startsWith( sOption ) && (sArg.length() > sOption.length())
        && ((sResult == null) || (sOption.length() > sResult.length())) ) {
        sResult = sOption;
      }
    }
    return sResult;
  }

  /**
   * @return <code>true</code> if the option starts with one of the options ending with ',' (whose
   *         values are written joined to them, e.g. <code>-Wl,-rpath</code>)
   */
  private static boolean isPrefixedOption( String sOption, Set<String> options ) {
    for( String sPrefix : options ) {
      if( sPrefix.endsWith( "," ) && sOption.startsWith( sPrefix ) ) { //$NON-NLS-1$
        return true;
      }
    }
    return false;
  }

  private static String getExtension( String sFile ) {
    String sName = new File( sFile ).getName();
    int idx = sName.lastIndexOf( '.' );
    // Only the last path segment counts, so dots in folder names are ignored, and a name without a
    // dot gives "". The result is compared to the lists as written, so case matters.
    return (idx >= 0) ? sName.substring( idx + 1 ) : ""; //$NON-NLS-1$
  }

  /**
   * Replaces the arguments <code>@file</code> with the options written in the file.
   */
  private static String[] expandResponseFiles( String[] asCommandLine, String sWorkingDir ) {
    List<String> result = new ArrayList<String>();
    for( String sArg : asCommandLine ) {
      if( sArg.startsWith( "@" ) && (sArg.length() > 1) ) { //$NON-NLS-1$
        File file = new File( sArg.substring( 1 ) );
        // Relative names resolve against the working folder when one is given, otherwise against
        // the current folder of the process.
        if( !file.isAbsolute() && (sWorkingDir != null) ) {
          file = new File( sWorkingDir, file.getPath() );
        }
        // A missing file leaves the "@file" argument in place, where it is later taken as a file
        // name.
        if( file.isFile() ) {
          OptionTokenizer tokenizer = new OptionTokenizer( IOUtil.readFile( file ), true );
          while( tokenizer.hasMoreElements() ) {
            result.add( tokenizer.nextOption() );
          }
          continue;
        }
      }
      result.add( sArg );
    }
    return result.toArray( new String[result.size()] );
  }
}
