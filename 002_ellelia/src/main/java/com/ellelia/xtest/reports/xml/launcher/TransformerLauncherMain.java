/*
 * Converts one XML report file into final reports in this process. main reads the command-line
 * options into static fields, installs a simulated OSGi service provider over the plugins
 * directory and builds a service context. That context is wrapped with a test configuration only
 * when a configuration URL resolves. main then passes the XML file, output location, context,
 * console and a progress monitor to XMLReporterService. initArgs must run before initContext,
 * which reads the fields it sets. The finally block undoes the setup before the process exits with
 * 0, 1 or 2.
 */
package com.ellelia.xtest.reports.xml.launcher;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.console.StdoutConsoleService;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.progress.ConsoleProgressMonitor;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.reports.xml.XMLReporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Parses input parameters and converts an XML report, optionally using the selected
 * test configuration.
 */
public final class TransformerLauncherMain {

  /**
   * Each of these fields stays null unless initArgs finds the matching option, and later code
   * treats null as "not given".
   */
  private static File _localSettings;
  private static File _pluginsDir;
  private static File _xmlFile;
  private static File _reportLocation;
  private static String _sConfigUrl;

  /**
   * Main function of the XML report transformer.
   */
  public static void main( String[] args ) {
    System.out.println( Messages.XSLT_STARTED_MESSAGE );
    initArgs( args );
    ITypedFilter<File> bundleFilter = TransformerLauncherCmdLine.REQUIRED_BUNDLES;
    // If -pluginsDir was not given, _pluginsDir is null and this resolves to a relative "tmp"
    // directory; the finally block deletes it either way.
    final File localStorageDir = new File( _pluginsDir, "tmp" );
    OSGiServicesProviderSimulator provider = new VersionedOSGiServicesProviderSimulator( new File[]{ _pluginsDir },
                                                                                         localStorageDir,
                                                                                         bundleFilter );
    int exitCode = 0;
    // The provider is installed before initContext runs, so the configuration service lookup
    // happens while it is installed; the uninstall in finally pairs with this call.
    provider.install();
    // Left null until the console exists, so finally ends the task only if one was started.
    IProgressMonitor monitor = null;
    try {
      IParasoftServiceContext context = initContext();

      IConsole console = new StdoutConsoleService.StdoutConsole( "", context ); //$NON-NLS-1$
      monitor = new ConsoleProgressMonitor( console );
      // Convert almost everything into visible console messages
      monitor.setDisplayHints( ProgressDisplayHints.highSeverityForTaskEdges( MessageSeverity.NORMAL ) );
      // All 100 units go to the single subtask passed to the report generator below.
      monitor.startTask( Messages.RESULTS_TASK_LABEL, 100 );
      // Only a context built with a resolved test configuration also carries the console; a plain
      // RawServiceContext gets none.
      if( context instanceof TransformerServiceContext ) {
        ((TransformerServiceContext)context).setConsole( console );
      }
      XMLReporterService.generateReportsInSameVM( _xmlFile,
                                                  _reportLocation,
                                                  context,
                                                  console,
                                                  monitor.subTask( 100 ) );
    }
    catch( UndeclaredThrowableException e ) {
      // exit with code 1, which indicates that the transformation failed
      exitCode = 1;
    }
    catch( NoClassDefFoundError ncf ) {
      // A required library is not in the classpath
      exitCode = 1;
      Logger.getLogger().error( ncf );
    }
    catch( Throwable thr ) {
      // Any failure not caught above gives exit code 2, while exit code 1 is kept for the two
      // cases above.
      exitCode = 2;
      Logger.getLogger().error( thr );
    }
    finally {
      if( monitor != null ) {
        monitor.endTask();
      }
      provider.uninstall();
      FileUtil.recursiveDelete( localStorageDir );
    }
    // Runs after the finally block, so cleanup is done before the JVM stops.
    System.exit( exitCode );
  }

  /**
   * Pairs every argument starting with "-" with the argument after it, so
   * {"-xml","r.xml","-out","dir"} yields -xml=r.xml and -out=dir. Values are not checked, so "-xml
   * -out dir" stores "-out" as the XML path and also maps -out to dir. A repeated option keeps its
   * last value, and unknown options are ignored.
   */
  private static void initArgs( String[] args ) {
    Map<String, String> argsMap = new HashMap<String, String>();
    for( int i = 0; i < args.length; i++ ) {
      // An option in last position has no following value and is dropped.
      if( args[i].startsWith( "-" ) && i < args.length - 1 ) { //$NON-NLS-1$
        argsMap.put( args[i], args[i + 1] );
      }
    }
    String sLocalSettings = argsMap.get( "-ls" ); //$NON-NLS-1$
    if( sLocalSettings != null ) {
      _localSettings = new File( sLocalSettings );
    }
    String sPluginsDir = argsMap.get( "-pluginsDir" ); //$NON-NLS-1$
    if( sPluginsDir != null ) {
      _pluginsDir = new File( sPluginsDir );
    }
    String sXmlFile = argsMap.get( "-xml" ); //$NON-NLS-1$
    if( sXmlFile != null ) {
      _xmlFile = new File( sXmlFile );
    }
    String sReportLoc = argsMap.get( "-out" ); //$NON-NLS-1$
    if( sReportLoc != null ) {
      _reportLocation = new File( sReportLoc );
    }

    // Stays null when -config is absent, which makes initContext skip the configuration lookup.
    _sConfigUrl = argsMap.get( "-config" ); //$NON-NLS-1$
  }

  /**
   * Builds properties from the -ls file when it names an existing regular file, and otherwise from
   * an empty set. A read error is only logged as a warning, so the context uses whatever was
   * loaded before it.
   */
  private static IParasoftServiceContext initContext() {
    Properties properties = new Properties();
    if( _localSettings != null && _localSettings.isFile() ) {
      InputStream in = null;
      try {
        in = new BufferedInputStream( new FileInputStream( _localSettings ) );
        properties.load( in );
      }
      catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
      finally {
        UIO.close( in );
      }
    }
    IParasoftServiceContext context = new RawServiceContext( properties );

    // Falls back to the raw context when no URL was given, the service is not found, or the URL
    // yields no configuration.
    if( _sConfigUrl != null ) {
      ITestConfigurationsService service = ServiceUtil.getService( ITestConfigurationsService.class, context );
      if( service != null ) {
        ITestConfiguration config = service.getTestConfiguration( _sConfigUrl );
        if( config != null ) {
          context = new TransformerServiceContext( properties, config );
        }
      }
    }

    return context;
  }

  /**
   * Serves the chosen test configuration and the console from the same service context; getConsole
   * returns null until main calls setConsole.
   */
  private static final class TransformerServiceContext extends RawServiceContext
                                                       implements ITestConfigurationServiceContext,
                                                                  IConsoleServiceContext {

    private final ITestConfiguration _config;
    private IConsole _console = null;

    private TransformerServiceContext( Properties properties, ITestConfiguration config ) {
      super( properties );
      _config = config;
    }

    public void setConsole( IConsole console ) {
      _console = console;
    }

    public IConsole getConsole() {
      return _console;
    }

    public ITestConfiguration getTestConfiguration() {
      return _config;
    }
  }

}
