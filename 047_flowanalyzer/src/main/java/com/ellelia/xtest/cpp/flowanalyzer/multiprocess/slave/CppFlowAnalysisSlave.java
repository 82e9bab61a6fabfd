package com.ellelia.xtest.cpp.flowanalyzer.multiprocess.slave;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.flowanalyzer.CppDefaultsProvider;
import com.ellelia.xtest.cpp.flowanalyzer.CppFlowAnalysisLanguageFactory;
import com.ellelia.xtest.cpp.flowanalyzer.CppFlowAnalyzer;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.CppCfgLanguageTools;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.CppIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.CppTypeInfoProvider;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.GraphProducer;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.incremental.CppLanguagePersistentCache;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.CppFlowAnalysisSlaveProcessCommand;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.graphbuilder.MultiprocessCppGraphFactory;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master.CppFlowAnalysisMasterDataProvider;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;
import com.ellelia.xtest.cpp.util.tool.ICppTestToolConstants;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.SingleLanguageDialectProvider;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.utils.UConfiguration;
import com.ellelia.xtest.flowanalysis.checker.EngineInitializer;
import com.ellelia.xtest.flowanalysis.checker.ProductionEngineInitializer;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.flowanalysis.lang.cpp.CppStringMethods;
import com.ellelia.xtest.flowanalysis.lang.cpp.symbolic.CppSimulatorExtension;
import com.ellelia.xtest.flowanalysis.lang.cpp.symbolic.PlainMemoryGarbageCollector;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A slave process of the C/C++ flow analyzer (started by the master through the engine driver):
 * builds the graphs of one source file, or analyzes source files with the graphs, settings and
 * prescan data the master stored in the session directory. The analysis needs the flow analysis
 * license, like the analysis of the master.
 */
public final class CppFlowAnalysisSlave {

  /** Exit code of a slave that was not licensed. */
  public static final int NOT_LICENSED = 3;
  /** Exit code of a slave that could not run its command. */
  public static final int FAILED = 1;

  private CppFlowAnalysisSlave() {}

  public static void main( String[] args ) {
    System.exit( run( args ) );
  }

  public static int run( String[] args ) {
    CppFlowAnalysisSlaveProcessCommand command;
    try {
      command = CppFlowAnalysisSlaveProcessCommand.parse( args );
    } catch( IllegalArgumentException e ) {
      System.err.println( e.getMessage() );
      return FAILED;
    }
    try {
      if( CppFlowAnalysisSlaveProcessCommand.MODE_GRAPHS.equals( command.getMode() ) ) {
        return buildGraphs( command );
      }
      return analyze( command );
    } catch( Exception e ) {
      e.printStackTrace();
      return FAILED;
    }
  }

  private static int buildGraphs( CppFlowAnalysisSlaveProcessCommand command ) throws Exception {
    FAGlobalProperties.initialize( new SlaveContext( new Properties(), new Properties() ),
                                   new CppDefaultsProvider( ICppTestToolConstants.CPPTEST_TOOL_VERSION, null, false ) );
    UConfiguration.setTypeInfoProvider( CppTypeInfoProvider.INSTANCE );
    UCfgIdentifier.setCfgIdentifierFactory( DefaultCfgIdentifierFactory.INSTANCE );
    IGraphCreationResult[] results = new GraphProducer( command.getIlDataFile(), command.getSourceFile() ).produce();
    File directory = MultiprocessCppGraphFactory.getGraphsDirectory( command.getSessionDataDir(), command.getSourceFile() );
    directory.mkdirs();
    CppLanguagePersistentCache languageCache = MultiprocessCppGraphFactory.openLanguageCache( directory );
    try {
      MultiprocessCppGraphFactory.writeResults( results, command.getOutputFile(), languageCache );
    } finally {
      languageCache.close();
    }
    return 0;
  }

  private static int analyze( CppFlowAnalysisSlaveProcessCommand command ) throws Exception {
    CppFlowAnalysisMasterDataProvider data = new CppFlowAnalysisMasterDataProvider( command.getSessionDataDir() );
    SlaveContext context = new SlaveContext( data.readPreferences(), data.readTestConfigProperties() );
    CppFlowAnalyzer analyzer = new CppFlowAnalyzer();
    if( !analyzer.isLicenseEnabled( context ) ) {
      System.err.println( "Flow analysis is not licensed." ); //$NON-NLS-1$
      return NOT_LICENSED;
    }
    List<ITestableInput> scope = new ArrayList<ITestableInput>();
    for( File file : data.readScope() ) {
      scope.add( new SourceFileInput( file, null ) );
    }
    Rule[] allRules = analyzer.initializeMultiprocessSlaveAnalyzer( scope, context );
    List<String> ruleIds = data.readRuleIds();
    List<Rule> rules = new ArrayList<Rule>();
    for( Rule rule : allRules ) {
      if( ruleIds.contains( rule.getRuleDescription().getRuleId() ) ) {
        rules.add( rule );
      }
    }
    Rule[] enabledRules = rules.toArray( new Rule[rules.size()] );
    try {
      analyzer.readGraphs( context, false );
      FAExtensions.initialize( new CppStringMethods(),
                               new CppIncrementalAnalysisToolsFactory( analyzer.getGraphsRepository(), null ),
                               new CppCfgLanguageTools(), new CppSimulatorExtension(), new PlainMemoryGarbageCollector(),
                               new SingleLanguageDialectProvider( CppLanguage.get() ) );
      IncrementalAnalysisManager.setGraphsRepository( analyzer.getGraphsRepository() );
      IncrementalAnalysisManager.initialize();
      EngineInitializer initializer = new ProductionEngineInitializer( new CppFlowAnalysisLanguageFactory( analyzer.getInputsMap() ),
                                                                       FAGlobalProperties.INSTANCE );
      initializer.readInitializationData( data.getPrescanDataFile(), analyzer.getLanguagePolicy() );
      if( command.getPort() >= 0 ) {
        analyzeThroughSocket( command.getPort(), analyzer, context, enabledRules, initializer );
      } else {
        List<ISourceFileScope> files = new ArrayList<ISourceFileScope>();
        for( File file : command.getFiles() ) {
          files.add( new SourceFileInput( file, null ) );
        }
        List<IResult> results = analyze( analyzer, context, enabledRules, files, initializer );
        try( OutputStream stream = new BufferedOutputStream( new FileOutputStream( command.getOutputFile() ) );
             ObjectOutputStream output = new ObjectOutputStream( stream ) ) {
          output.writeObject( results );
        }
      }
    } finally {
      analyzer.finalizeAnalyzer();
    }
    return 0;
  }

  private static List<IResult> analyze( CppFlowAnalyzer analyzer, SlaveContext context, Rule[] rules,
                                        List<ISourceFileScope> files, EngineInitializer initializer ) {
    List<IResult> results = new ArrayList<IResult>();
    for( IResult result : analyzer.performAnalysisImpl( context, rules, files, initializer ) ) {
      results.add( result );
    }
    results.addAll( context.getSetupResults() );
    context.getSetupResults().clear();
    return results;
  }

  private static void analyzeThroughSocket( int port, CppFlowAnalyzer analyzer, SlaveContext context, Rule[] rules,
                                            EngineInitializer initializer ) throws IOException {
    try( Socket socket = new Socket( InetAddress.getLoopbackAddress(), port ) ) {
      new DataOutputStream( socket.getOutputStream() ).writeUTF( System.getenv( CppFlowAnalysisSlaveProcessCommand.ENV_TOKEN ) );
      DataInputStream in = new DataInputStream( new BufferedInputStream( socket.getInputStream() ) );
      ObjectOutputStream out = new ObjectOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
      for( String sPath = in.readUTF(); sPath.length() > 0; sPath = in.readUTF() ) {
        List<ISourceFileScope> files = Collections.<ISourceFileScope>singletonList( new SourceFileInput( new File( sPath ), null ) );
        out.writeObject( analyze( analyzer, context, rules, files, initializer ) );
        out.reset();
        out.flush();
      }
    }
  }

  /**
   * The context of a slave: the settings and test configuration of the master; the console is
   * the output of the process.
   */
  private static final class SlaveContext implements IResultsServiceContext, IConsoleServiceContext {

    private final Properties _preferences;
    private final Properties _testConfig;
    private final List<IResult> _setupResults = new ArrayList<IResult>();

    SlaveContext( Properties preferences, Properties testConfig ) {
      _preferences = preferences;
      _testConfig = testConfig;
    }

    List<IResult> getSetupResults() {
      return _setupResults;
    }

    @Override
    public Properties getPreferences() {
      return _preferences;
    }

    @Override
    public ITestConfiguration getTestConfiguration() {
      return new ITestConfiguration() {

        @Override
        public String getConfigurationUrl() {
          return null;
        }

        @Override
        public String getName() {
          return "multiprocess"; //$NON-NLS-1$
        }

        @Override
        public String[] getPath() {
          return new String[0];
        }

        @Override
        public Properties getProperties() {
          return _testConfig;
        }

        @Override
        public boolean isCompatibleConfig() {
          return true;
        }
      };
    }

    @Override
    public synchronized void reportSetupResult( ISetupResult result ) {
      _setupResults.add( result );
    }

    @Override
    public IConsole getConsole() {
      return new IConsole() {

        @Override
        public void write( String message, MessageSeverity severity ) {
          System.out.print( message );
        }

        @Override
        public void writeln( String message, MessageSeverity severity ) {
          System.out.println( message );
        }

        @Override
        public void writeln( String message ) {
          System.out.println( message );
        }

        @Override
        public void clear() {}

        @Override
        public void done() {}

        @Override
        public void separator( MessageSeverity severity ) {}

        @Override
        public void separator() {}
      };
    }
  }
}
