package com.ellelia.xtest.logging.log4j;

import com.ellelia.xtest.logging.api.AbstractReconfigurableFactory;
import com.ellelia.xtest.logging.api.ILoggerHandler;
import com.ellelia.xtest.logging.api.ILoggerHandlerFactory;
import com.ellelia.xtest.logging.internal.LoggingStorageUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4jHandlerFactory extends AbstractReconfigurableFactory implements ILoggerHandlerFactory {

  private static Boolean _initialized = null;
  private static final String DEFAULT_NAME = "root"; // NON-NLS-1$
  private static boolean CUSTOM_CONFIG = false;
  private File _logDir = null;
  
  private static final String XTEST_LOG_DIR = "XTEST_LOG_DIR"; // NON-NLS-1$
  private static final int NO_OF_LOGS_TO_PRESERVE = 10;
  private static final String STARTUP_CONFIG = "config/startup.logging.xml"; // NON-NLS-1$
  private static final String VERBOSE_CONFIG = "config/verbose.logging.xml"; // NON-NLS-1$
  private static final String NON_VERBOSE_CONFIG = "config/non.verbose.logging.xml"; // NON-NLS-1$
  private static final String MAX_LOG_FILES = "com.ellelia.xtest.logging.log4j.MAX_LOG_FILES"; // NON-NLS-1$
  private static final String MAX_LOG_SIZE = "com.ellelia.xtest.logging.log4j.MAX_LOG_SIZE"; // NON-NLS-1$
  private static final String COM_PARASOFT_LOGGER_NAME = "com.ellelia"; // NON-NLS-1$
  private static final String APPENDER_NAME = "FILE"; // NON-NLS-1$
  
  public ILoggerHandler getHandler(String sName) {
    Logger logger = Logger.getLogger(sName);
    return new Log4jHandler(logger);
  }

  public ILoggerHandler getHandler() {
    return getHandler(DEFAULT_NAME);
  }

  public String getDefaultName() {
    return DEFAULT_NAME;
  }

  /**
   * The result is computed once and cached for all instances, since the flag is static; a failed
   * attempt is cached as false and never retried.
   */
  public synchronized boolean isInitialized() {
    if (_initialized == null) {
      boolean bInit = staticInitialization();
      _initialized = bInit ? Boolean.TRUE : Boolean.FALSE;
    }
    return _initialized.booleanValue();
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
    // Returns an empty array until getLogDir has run, which happens only on the bundled
    // configuration path.
    if (_logDir == null) {
      return new File[0];
    }
    // Only files whose names start with "xtest.log" are listed, so rolled backups are included.
    return _logDir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String sFileName) {
        if (sFileName.startsWith("xtest.log")) { // NON-NLS-1$
          return true;
        } else {
          return false;
        }
      }
    });
  }

  public static void reConfigure(URL url) {
    DOMConfigurator.configure(url);
  }

  public static void reConfigure(String sPath) {
    DOMConfigurator.configure(sPath);
  }

  protected boolean initVerboseMode() {
    return initLogging(VERBOSE_CONFIG);
  }

  protected boolean initNonVerboseMode() {
    return initLogging(NON_VERBOSE_CONFIG);
  }

  /**
   * The first call prunes older "run_" directories, keeping up to NO_OF_LOGS_TO_PRESERVE, then
   * fixes this session's directory; the directory itself is not created here.
   */
  public synchronized File getLogDir() {
    if (_logDir == null) {
      Properties properties = new Properties();
      File logsDir = LoggingStorageUtil.getLogsDir(properties);
      LoggingStorageUtil.clearOldSession(logsDir, new FilenameFilter() {
        public boolean accept(File dir, String name) {
          if (dir.isDirectory() && name.startsWith("run_")) {
            return true;
          }
          return false;
        }
      }, NO_OF_LOGS_TO_PRESERVE);
      _logDir = new File(logsDir, "run_" + LoggingStorageUtil.getLogDatePart());
    }
    return _logDir;
  }

  private boolean staticInitialization() {

    boolean bConfigure = false;
    try {
      //test if appropriate classes exists in classpath
      Class.forName("org.apache.log4j.xml.DOMConfigurator"); // NON-NLS-1$
      Class.forName("org.apache.log4j.Logger"); // NON-NLS-1$

      //check if custom configuration file is defined
      bConfigure = configureFromFile("parasoft.logging.config.file"); // NON-NLS-1$

      //check if custom configuration is defined inside other jar file
      if (!bConfigure) {
        bConfigure = configureFromJarFile("parasoft.logging.config.jar.file"); // NON-NLS-1$
      }

      //check if custom configuration file is defined
      if (!bConfigure) {
        bConfigure = configureFromFile("com.ellelia.xtest.logging.config.file"); // NON-NLS-1$
      }

      //check if custom configuration is defined inside other jar file
      if (!bConfigure) {
        bConfigure = configureFromJarFile("com.ellelia.xtest.logging.config.jar.file"); // NON-NLS-1$
      }

      if (bConfigure) {
        CUSTOM_CONFIG = true; // custom configuration defined
      } else {
        // Bundled startup configuration is used only when none of the four custom sources applied;
        // it also creates the session log directory and applies the size overrides.
        bConfigure = initLogging(STARTUP_CONFIG);
      }

      return bConfigure;
    } catch (Throwable e) {
      return false;
    }
  }

  private static String validate(String sFilePath) {
    return sFilePath;
  }

  private boolean initLogging(String sConfig) {
    try {
      // The log directory is published as a system property before the XML is parsed, so the
      // bundled configurations can refer to it when they set file paths.
      System.setProperty(XTEST_LOG_DIR, getLogDir().getAbsolutePath());
      URL resource = Log4jHandlerFactory.class.getResource(sConfig);
      DOMConfigurator.configure(resource);
      // Overrides are applied after configure, because configuring rebuilds the appenders and
      // would drop settings made earlier.
      applySystemProperties();
      return true;
    } catch (FactoryConfigurationError fce) {
      System.err.println("Cannot initialize logging system: " + fce.getMessage()); // NON-NLS-1$
      fce.printStackTrace();
    }

    return false;
  }
  
  private void applySystemProperties() {
    Properties properties = System.getProperties();
    String sMaxLogFile = properties.getProperty(MAX_LOG_FILES);
    String sMaxLogSize = properties.getProperty(MAX_LOG_SIZE);
    if (sMaxLogFile == null && sMaxLogSize == null) {
      return;
    }
    
    Logger parasoftLogger = Logger.getLogger(COM_PARASOFT_LOGGER_NAME);
    Appender appender = parasoftLogger.getAppender(APPENDER_NAME);
    // Overrides only take effect when the "com.ellelia" logger has a rolling appender named
    // "FILE"; any other appender or a missing one leaves the configuration untouched.
    if (!(appender instanceof RollingFileAppender)) {
      return;
    }
    RollingFileAppender rollingFileAppender = (RollingFileAppender)appender;
    
    if (sMaxLogFile != null) {
      try {
        // A non-numeric backup count is ignored and the configured value stays in effect.
        rollingFileAppender.setMaxBackupIndex(Integer.parseInt(sMaxLogFile));
      } catch (NumberFormatException e) {
        //no action
      }
    }
    
    if (sMaxLogSize != null) {
      // Size text is passed through as is, so suffixed forms such as "10MB" are read by log4j.
      rollingFileAppender.setMaxFileSize(sMaxLogSize);
    }
  }
  

  /**
   * Tries to find logging configuration file and configures logging from it.
   * @param sPropertyKey system property holding the configuration file path
   * @return true if configuration had been found and set.
   */
  private static boolean configureFromFile(String sPropertyKey) {
    String sLoggingConfFilePath = validate(System.getProperty(sPropertyKey));
    // Blank or whitespace-only paths count as not set and produce no error message.
    if (sLoggingConfFilePath != null && sLoggingConfFilePath.trim().length() > 0) {
      File loggingConfFile = new File(sLoggingConfFilePath);
      // A path that is missing or names a directory is reported on stderr and the next source is
      // tried.
      if (loggingConfFile.exists() && loggingConfFile.isFile()) {
        DOMConfigurator.configure(sLoggingConfFilePath);
        return true;
      } else {
        System.err.println("Illegal logging configuration file path detected: " + sLoggingConfFilePath); // NON-NLS-1$
      }
    }
    return false;
  }

  /**
   * Tries to find if logging configuration is inside specified jar file and configures logging from it.
   * @param sPropertyKey system property holding the configuration resource path
   * @return true if configuration had been found and set.
   */
  private static boolean configureFromJarFile(String sPropertyKey) {
    String sLoggingConfJarFilePath = validate(System.getProperty(sPropertyKey));
    if (sLoggingConfJarFilePath != null && sLoggingConfJarFilePath.trim().length() > 0) {
      // The path is resolved as a class resource, so a name without a leading slash is relative to
      // this class's package.
      URL url = Log4jHandlerFactory.class.getResource(sLoggingConfJarFilePath);
      if (url != null) {
        DOMConfigurator.configure(url);
        return true;
      } else {
        System.err.println("Illegal logging configuration jar file path detected: " + sLoggingConfJarFilePath); // NON-NLS-1$
      }
    }
    return false;
  }
  
}
