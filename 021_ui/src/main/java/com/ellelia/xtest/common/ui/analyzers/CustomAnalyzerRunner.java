package com.ellelia.xtest.common.ui.analyzers;

import com.ellelia.xtest.analyzers.api.runner.EngineDescription;
import com.ellelia.xtest.analyzers.api.runner.IAnalyzerRunnerService;
import com.ellelia.xtest.analyzers.api.runner.IAnalyzerRunnerServiceContext;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.preferences.IEnginesPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.process.OptionTokenizer;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.StringSubstitutionEngine;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a custom engine, an executable the user configures on the engines preference page: its
 * location, its arguments (in which <code>${settings}</code>, <code>${config}</code> and
 * <code>${scope}</code> are replaced by the settings file, the test configuration and the tested
 * files) and the working directory.
 */
public class CustomAnalyzerRunner implements IAnalyzerRunnerService {

  /** Id of the custom engine. */
  public static final String ENGINE_ID = "com.ellelia.xtest.custom.engine"; //$NON-NLS-1$

  static final String LOCATION_KEY = "location"; //$NON-NLS-1$

  static final String ARGUMENTS_KEY = "arguments"; //$NON-NLS-1$

  static final String WORKING_DIR_KEY = "working.dir"; //$NON-NLS-1$

  /**
   * With the variable name settings this gives ${settings}. It is the default value of the
   * arguments, and the arguments must contain it.
   */
  private static final String SETTINGS_VARIABLE = "${" + CustomAnalyzerVariablesProvider.SETTINGS_VARIABLE_NAME + '}'; //$NON-NLS-1$

  private final IParasoftServiceContext _context;

  public CustomAnalyzerRunner( IParasoftServiceContext context ) {
    _context = context;
  }

  @Override
  public EngineDescription getEngineDescription() {
    EngineDescription.EngineOption[] aOptions = new EngineDescription.EngineOption[] {
      new EngineOption( LOCATION_KEY, Messages.EnginesPreferences_LocationLabel, EngineDescription.OptionType.FilePath,
                        Messages.EnginesPreferences_LocationToolTip, null ) {
        @Override
        public String validate( String sValue ) {
          // Keeps the base check but shows a message specific to the engine location.
          return super.validate( sValue ) == null ? null : Messages.EnginesPreferences_InvalidCustomEngineLocation;
        }
      },
      new EngineOption( ARGUMENTS_KEY, Messages.EnginesPreferences_ArgumentsLabel, EngineDescription.OptionType.Text,
                        Messages.EnginesPreferences_ArgumentsToolTip, SETTINGS_VARIABLE ) {
        @Override
        public String validate( String sValue ) {
          // Null arguments, and arguments without the settings variable, are rejected.
          return sValue != null && sValue.contains( SETTINGS_VARIABLE ) ? null
                                                                          : Messages.EnginesPreferences_SettingsVariableRequiredLabel;
        }
      },
      new EngineOption( WORKING_DIR_KEY, Messages.EnginesPreferences_WorkingDirectoryLabel, EngineDescription.OptionType.DirPath,
                        Messages.EnginesPreferences_WorkingDirectoryToolTip, null ) {
        @Override
        public String validate( String sValue ) {
          // the working directory may be left empty
          if( UString.isEmpty( sValue ) ) {
            return null;
          }
          return super.validate( sValue ) == null ? null : Messages.EnginesPreferences_InvalidWorkingDirectory;
        }
      } };
    return new EngineDescription( ENGINE_ID, Messages.EnginesPreferences_CustomEngineLabel, aOptions );
  }

  @Override
  public void run( IAnalyzerRunnerServiceContext context, List<ITestableInput> toTest, IProgressMonitor monitor ) {
    IEnginesPreferences preferences = PreferencesServiceUtil.getPreferences( IEnginesPreferences.class, _context );
    String sLocation = preferences.getOptionValue( ENGINE_ID, LOCATION_KEY );
    String sArguments = preferences.getOptionValue( ENGINE_ID, ARGUMENTS_KEY );
    String sWorkingDir = preferences.getOptionValue( ENGINE_ID, WORKING_DIR_KEY );

    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    // The stored value is checked again here, since the file may be gone since it was set. Nothing
    // runs then.
    if( UString.isEmpty( sLocation ) || !new File( sLocation ).isFile() ) {
      console.writeln( Messages.EnginesPreferences_InvalidCustomEngineLocation, com.ellelia.xtest.common.api.MessageSeverity.HIGH );
      return;
    }
    StringSubstitutionEngine substitution =
      new StringSubstitutionEngine( new CustomAnalyzerVariablesProvider( _context, context, toTest ) );
    // Null arguments become empty, so the command line is then only the executable.
    String sResolvedArgs = substitution.performStringSubstitution( UString.getNotNull( sArguments ), context, true, true );

    List<String> cmdLine = new ArrayList<String>();
    cmdLine.add( sLocation );
    // Split after substitution, so the values that were filled in are split into options too.
    OptionTokenizer tokenizer = new OptionTokenizer( sResolvedArgs );
    while( tokenizer.hasNextOption() ) {
      cmdLine.add( tokenizer.nextOption() );
    }

    OutputBasedProgressAdapter progress = new OutputBasedProgressAdapter( console, monitor );
    progress.start( Messages.CustomAnalyzerRunner_RunningEngine );
    try {
      // An empty working directory is passed as null.
      new CustomAnalyzerLauncher().launch( cmdLine.toArray( new String[cmdLine.size()] ),
                                           UString.isEmpty( sWorkingDir ) ? null : sWorkingDir, monitor,
                                           progress.prepareConsole(), java.util.function.Function.identity(), false );
    } catch( InterruptedException e ) {
      // Restores the interrupt flag so callers further up still see the interruption.
      Logger.getLogger().warn( e );
      Thread.currentThread().interrupt();
    } finally {
      // Ends the progress even when the launch fails.
      progress.end();
    }
  }
}
