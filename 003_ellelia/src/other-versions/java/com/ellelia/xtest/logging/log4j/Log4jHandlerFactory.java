/*
 * Supplies logger handlers backed by the current Log4j 2 logger context and configures that
 * context once, on first demand. isInitialized runs staticInitialization a single time and caches
 * the outcome; that step publishes the per-run log directory as a system property, then tries
 * configurations named by system properties before falling back to the bundled startup
 * configuration. Verbose and non-verbose modes later swap in other bundled configurations through
 * reConfigure, which repoints the shared LoggerContext. Turning logging on or off flips a static
 * switch in Log4jHandler, so it affects every handler at once.
 */
package com.ellelia.xtest.logging.log4j;

import com.ellelia.xtest.logging.api.AbstractReconfigurableFactory;
import com.ellelia.xtest.logging.api.ILoggerHandler;
import com.ellelia.xtest.logging.api.ILoggerHandlerFactory;
import com.ellelia.xtest.logging.internal.LoggingStorageUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * Generate Log4jHandler loggers. Initialization configures Log4j and places Log4j logs
 * in the log directory.
 */
public class Log4jHandlerFactory extends AbstractReconfigurableFactory implements ILoggerHandlerFactory {

  /**
   * Three states: null means initialization has not run yet, while true or false caches its result
   * so later calls skip the work.
   */
  private static Boolean _initialized = null;
  private final static String DEFAULT_NAME = "root";
  /**
   * Set only when a configuration named by a system property was applied; it stays false when the
   * bundled startup configuration is used.
   */
  private static boolean CUSTOM_CONFIG = false;
  /**
   * Stays null until getLogDir resolves it, and while it is null getFiles returns an empty array.
   */
  private File _logDir = null;

  private static final String XTEST_LOG_DIR = "XTEST_LOG_DIR";
  /**
   * Passed to clearOldSession as the number of earlier run_ directories to keep.
   */
  private static final int NO_OF_LOGS_TO_PRESERVE = 10;


  private static final String STARTUP_CONFIG = "config/startup.xml"; //$NON-NLS-1$
  private static final String VERBOSE_CONFIG = "config/verbose.xml"; //$NON-NLS-1$
  private static final String NON_VERBOSE_CONFIG = "config/non.verbose.xml"; //$NON-NLS-1$
  public static final String COM_PARASOFT_LOGGER_NAME = "com.ellelia";
  public static final String APPENDER_NAME = "PARASOFT_FILE";


  public ILoggerHandler getHandler( String sName ) {
    ExtendedLogger logger = LogManager.getContext(false).getLogger( sName );
    return new Log4jHandler( logger );
  }

  /**
   * @see com.ellelia.xtest.logging.api.ILoggerHandlerFactory#getHandler()
   */
  public ILoggerHandler getHandler() {
    return getHandler( DEFAULT_NAME );
  }

  public String getDefaultName() {
    return DEFAULT_NAME;
  }



  /**
   * Synchronized so that two first callers cannot both run staticInitialization.
   */
  public synchronized boolean isInitialized() {
    if (_initialized == null) {
      boolean bInit = staticInitialization();
      if (bInit) {
        _initialized = true;
      } else { 
        _initialized = false;
      }
    }
    return _initialized; // initialized already, or just received initialization
    // status with static initialization
  }

  public boolean isCustomConfigured() {
    return CUSTOM_CONFIG;
  }

  public void switchLoggingOff() {
    Log4jHandler.switchLoggingOff();
  }

  public void switchLoggingOn() {
    Log4jHandler.switchLoggingOn();
  }

  public File[] getFiles() {
    if (_logDir == null) return new File[0];
    // Matches by prefix, so rotated files such as xtest.log.1 are listed together with xtest.log.
    return _logDir.listFiles( new FilenameFilter() {
      public boolean accept( File dir, String sFileName ) {
        if (sFileName.startsWith( "xtest.log" )) //$NON-NLS-1$
        return true;
        return false;
      }
    } );
  }



  /**
   * A URL that cannot be turned into a URI is logged to the root logger, and the current
   * configuration stays in place.
   */
  public static void reConfigure(URL url){
    try {
      reConfigure( url.toURI() );
    } catch (URISyntaxException e) {
      LogManager.getRootLogger().error( e );
    }
  }

  public static void reConfigure(String sPath){
    reConfigure( (new File( sPath )).toURI() );
  }

  public static void reConfigure(URI uri){
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    // Setting a new location makes the context reload its configuration from that URI.
    context.setConfigLocation( uri );
  }

  public static Configuration getConfiguration(){
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    return context.getConfiguration();
  }

  public static URI getConfigLocation() {
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    return context.getConfigLocation();
  }

  /**
   * Configures logging with the verbose configuration.
   */
  @Override
  protected boolean initVerboseMode() {
    return initLogging( VERBOSE_CONFIG );
  }

  @Override
  protected boolean initNonVerboseMode() {
    return initLogging( NON_VERBOSE_CONFIG );
  }



  public synchronized File getLogDir() {
    if ( _logDir == null) {
      Properties properties = new Properties();
      File logsDir = LoggingStorageUtil.getLogsDir( properties );
      // Old run_ directories are pruned before the new name is chosen, so the current session's
      // folder does not count toward the limit.
      LoggingStorageUtil.clearOldSession( logsDir, (dir, name) -> 
        dir.isDirectory() && name.startsWith("run_"), NO_OF_LOGS_TO_PRESERVE );
      // Adding the date part gives each session its own folder; the directory is only named here
      // and is not created.
      _logDir = new File(logsDir, "run_" + LoggingStorageUtil.getLogDatePart());
    }
    return _logDir;
  }

  private boolean staticInitialization(){
    boolean bConfigure = false;
    // Saved so that the finally block can restore it, or clear it if it was unset.
    String log4jContextSelector = System.getProperty("Log4jContextSelector");
    try {
      // Must be set before any configuration loads, because the configuration XMLs read this
      // property.
      System.setProperty(XTEST_LOG_DIR, getLogDir().getAbsolutePath()); // property will be used by configuration XMLs
      // temporarily use the basic context selector; the previous value is restored below
      System.setProperty( "Log4jContextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
      
      // Loading these classes early turns a missing Log4j library into a Throwable, which the
      // catch below reports as a false result.
      Class.forName( "org.apache.logging.log4j.LogManager" );
      Class.forName( "org.apache.logging.log4j.core.LoggerContext" );

      // Log4j configuration
      bConfigure = configureFromFile( "parasoft.logging.config.file" ); 
      if (!bConfigure){
        bConfigure = configureFromJarFile( "parasoft.logging.config.jar.file" );
      }
      if (!bConfigure){
        bConfigure = configureFromFile( "com.ellelia.xtest.logging.config.file" );
      }
      if (!bConfigure){
        bConfigure = configureFromJarFile( "com.ellelia.xtest.logging.config.jar.file" );
      }

      if (bConfigure) {
        CUSTOM_CONFIG = true;
      }  else {
        bConfigure = initLogging( STARTUP_CONFIG );
      }

    } catch (Throwable e) { //ClassNotFoundException, NoClassDefFoundError
      return false;
    } finally {
      if (log4jContextSelector != null) {
        System.setProperty("Log4jContextSelector", log4jContextSelector);
      } else {
        System.clearProperty("Log4jContextSelector");
      }
    }
    return bConfigure;
  }

  private static String validate( String sFilePath ) {
    return sFilePath;
  }



  private boolean initLogging(String sConfig) {
    boolean bIsProperlyInitialized = false;
    try {
      // The path has no leading slash, so it resolves against this class's package, for example
      // com/ellelia/xtest/logging/log4j/config/verbose.xml.
      URL resource = Log4jHandlerFactory.class.getResource( sConfig );
      reConfigure( resource );
      bIsProperlyInitialized =  true;
    } catch (FactoryConfigurationError fce) {
      System.err.println( "Cannot initialize logging system: " + fce.getMessage() ); //$NON-NLS-1$
      fce.printStackTrace();
    }
    return bIsProperlyInitialized;
  }

  private static boolean configureFromFile( String sPropertyKey ) {
    String sLoggingConfFilePath = validate( System.getProperty( sPropertyKey ) );
    // Unset or blank values are skipped silently; only a non-blank path that is not an existing
    // regular file prints a warning.
    if (sLoggingConfFilePath != null && sLoggingConfFilePath.trim().length() > 0) {
      File loggingConfFile = new File( sLoggingConfFilePath );
      if (loggingConfFile.exists() && loggingConfFile.isFile()) {
        reConfigure( sLoggingConfFilePath );
        return true;
      }
      System.err.println( "Illegal logging configuration file path detected: " + sLoggingConfFilePath );
    }
    return false;
  }

  private static boolean configureFromJarFile( String sPropertyKey ) {
    String sLoggingConfJarFilePath = validate( System.getProperty( sPropertyKey ) );
    if (sLoggingConfJarFilePath != null && sLoggingConfJarFilePath.trim().length() > 0) {
      // The value is looked up as a resource relative to this class's package, not as a path on
      // disk.
      URL url = Log4jHandlerFactory.class.getResource( sLoggingConfJarFilePath );
      if (url != null) {
        reConfigure( url );
        return true;
      }
      System.err.println( "Illegal logging configuration jar file path detected: " + sLoggingConfJarFilePath );
    }
    return false;
  }
}
