/*
 * Holds the settings shared by one data source's delegates: virtualization mode, log level, server
 * URL and path, group id, original URL and vendor-specific behaviour. The constructor creates and
 * initializes a BufferedLogger, then applies settings taken from the JVM system properties. The
 * error, info and both debug methods filter by log level and queue messages on that logger. Mode
 * names map to the numbers 1 record, 2 virtualize, 3 passthrough or inactive and 4 hybrid. Leaving
 * record mode flushes the registered proxy loggers. The server URL and the group id keep the first
 * non-null value they are given.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.virtualize.config.jdbc.IVendorSpecific;
import com.ellelia.virtualize.config.jdbc.JDBCProxyLogger;
import com.ellelia.virtualize.config.proxy.Assert;

import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AbstractConfigurationProvider implements IConfigurationProvider {

  /**
   * Static, so one call affects every provider in the JVM. Both debug methods return early when it
   * is set. info checks it differently: when it is set, info messages are queued even at log level
   * 0.
   */
  private static boolean _disableLogging = false;

  public static void disableLogging(boolean disable) {
    _disableLogging = disable;
  }

  /**
   * A concurrent queue, so loggers can be added while flush is iterating. Duplicates are kept, and
   * nothing here removes an entry.
   */
  private Collection<JDBCProxyLogger> _proxyLoggers = new ConcurrentLinkedQueue<JDBCProxyLogger>();

  protected BufferedLogger _virtualizationLogger;

  private String _virtualizationModeName = "inactive";
  /**
   * Starts at 3, which agrees with the default name "inactive" under the mapping in
   * internalSetVirtualizeMode.
   */
  private int _virtualizationMode = 3;
  /**
   * At the default of 1, errors and info messages are queued, but debug needs 2 or more.
   */
  protected int _virtualizationLoggingLevel = 1;
  protected String _virtualizeServerUrl;
  protected String _virtualizeServerPath = "virtualDb";
  protected String _groupId;
  
  private String _originalUrl;
  private IParasoftDataSource _dataSource;
  
  /**
   * Stays in use until setVendorSpecific replaces it.
   */
  private IVendorSpecific _vendorSpecific = new DefaultVendor();

  /**
   * Creates configuration provider, prepare loggers, read init properties
   */
  public AbstractConfigurationProvider() {
    // The logger must exist and be initialized before the system properties are applied, because
    // that step sets its destination, file path, prefix and server URL.
    _virtualizationLogger = new BufferedLogger();
    _virtualizationLogger.init();
    
    // Get init parameters from system properties
    ProxyDriverManager.initFromProperties(System.getProperties(), this);
    
    info("Version: " + Version.getVersion());
  }
  
  public void setOriginalUrl(String originalUrl) {
    _originalUrl = originalUrl;
  }

  public void setParasoftDataSource(IParasoftDataSource dataSource) {
    _dataSource = dataSource;
  }
  
  /** (non-Javadoc)
   *  @see com.ellelia.virtualize.config.jdbc.IConfigurationProvider#getOriginalUrl()
   */
  @Override
  public String getOriginalUrl() {
    // Once a data source is registered, its answer takes precedence and _originalUrl is ignored.
    if (_dataSource != null) {
      return _dataSource.getOriginalUrl();
    }
    return _originalUrl;
  }

  @Override
  public int getLogLevel() {
    return _virtualizationLoggingLevel;
  }

  @Override
  public void setLogLevel(int logLevel) {
    _virtualizationLoggingLevel = logLevel;
  }

  @Override
  public void setLogFilePath(String filePath) {
    _virtualizationLogger.setLogFilePath(filePath);
  }

  @Override
  public String getLogFilePath() {
    return _virtualizationLogger.getLogFilePath();
  }

  @Override
  public void setLogDestinationType(String destinationType) {
    // The current server URL is copied to the logger before the destination changes; if no URL has
    // been set yet, the logger receives null.
    _virtualizationLogger.setLogServerUrl(_virtualizeServerUrl);
    _virtualizationLogger.setDestination(destinationType);
  }

  @Override
  public String getLogDestinationType() {
    return _virtualizationLogger.getDestination();
  }

  @Override
  public int getVirtualizeMode() {
    return _virtualizationMode;
  }

  @Override
  public void setVirtualizeMode(String virtualizeMode) {
    internalSetVirtualizeMode(virtualizeMode);
  }

  /**
   * Matching ignores case for every name except "mixed", which must match exactly. For example,
   * "Record" gives 1 and the stored name becomes "Record", while "MIXED" is rejected.
   */
  private void internalSetVirtualizeMode(String virtualizeMode) {
    int prev = getVirtualizeMode();
    
    if ("virtualize".equalsIgnoreCase(virtualizeMode)) {
      _virtualizationMode = 2;
    } else if ("record".equalsIgnoreCase(virtualizeMode)) {
      _virtualizationMode = 1;
    } else if ("passthrough".equalsIgnoreCase(virtualizeMode) || "inactive".equalsIgnoreCase(virtualizeMode)) {
      _virtualizationMode = 3;
    } else if ("hybrid".equalsIgnoreCase(virtualizeMode) || "mixed".equals(virtualizeMode)) {
      _virtualizationMode = 4;
    } else {
      // For an unrecognized value, only an error is logged; the mode number, its name and the
      // loggers are left unchanged.
      String msg = "Bad mode was provided (valid values are virtualize, 1 and 3): " + virtualizeMode;
      error(msg, null);
      return;
    }
    
    _virtualizationModeName = virtualizeMode;
    
    // leaving record mode: flush what the loggers have collected
    if (prev == 1 && _virtualizationMode != 1) {
      // For example, 1 to 2 flushes, while 1 to 1 and 3 to 1 do not.
      flush();
    }
    
  }

  @Override
  public String getVirtualizeModeName() {
    return _virtualizationModeName;
  }

  /**
   * Debug messages.<br>
   * 
   * @param msg
   */
  @Override
  public void debug(String msg) {
    // The cast passes a null array rather than an array holding one null, so args is null and no
    // argument list is printed.
    debug(msg, null, null, (Object[]) null);
  }

  /**
   * Debug messages.<br>
   * 
   * @param msg
   * @param method
   * @param obj
   */
  @Override
  public void debug(Object msg, String method, Object obj) {
    debug(msg, method, obj, (Object[]) null);
  }

  /**
   * Debug messages.<br>
   * Composes auto-debug messages like:<br>
   * <code>(zzz.Sample): Sample.method(java.lang.String: yyy)</code>
   * 
   * @param msg
   * @param method
   * @param obj
   * @param args
   */
  @Override
  public void debug(Object msg, String method, Object obj, Object... args) {
    // is log open?
    if ((_virtualizationLoggingLevel < 2) || _disableLogging)
      return;

    String argsLog = "";
    // The detail string is built only when at least one of method, obj or args is given. For
    // example, debug(null, "setURL", ds, "x") yields
    // "com.ellelia.xtest.jdbc.virt.driver.oracle.OracleXADataSource.setURL(java.lang.String: x)".
    if ((method != null) || (obj != null) || (args != null)) {
      // build log message
      StringBuffer sb = new StringBuffer();

      // (zzz.Sample): Sample
      boolean firstarg = true;
      // A Class argument contributes its own name rather than "java.lang.Class"; a null object
      // prints as '?'.
      if (obj instanceof Class)
        sb.append(((Class<?>) obj).getName());
      else if (obj != null)
        sb.append(obj.getClass().getName());
      else
        sb.append('?');

      // Sample.method(
      sb.append('.');
      if (method == null)
        sb.append('?');
      else
        sb.append(method);
      sb.append('(');

      // arguments...
      if (args != null) {
        for (int i = 0; i < args.length; i++) {
          Object object = args[i];
          if (!firstarg) {
            sb.append(", ");
          } else {
            firstarg = false;
          }
          if (object == null)
            sb.append("null");
          else {
            sb.append(object.getClass().getName());
            sb.append(": ");
            sb.append(object);
          }
        }
      }

      // )
      sb.append(')');
      argsLog = sb.toString();
    }

    // Levels 3 and 5 attach a stack trace to each debug entry. Levels 2, 4 and above 5 queue the
    // entry without one.
    if ((_virtualizationLoggingLevel == 3)
        || (_virtualizationLoggingLevel == 5)) {
      _virtualizationLogger.queueDebug((msg == null) ? null : String.valueOf(msg), argsLog, ProxyDriverManager.getStackTrace());
    } else if (_virtualizationLoggingLevel >= 2) {
      _virtualizationLogger.queueDebug((msg == null) ? null : String.valueOf(msg), argsLog, null);
    }
  }

  /**
   * Debug throwables.<br>
   * 
   * @param msg
   * @param t
   */
  @Override
  public void debug(String msg, Throwable t) {
    if ((_virtualizationLoggingLevel < 2) || _disableLogging)
      return;
    // Throwables logged as debug are queued as errors, but only when the level is at least 2 and
    // logging is not disabled.
    error(msg, t);
  }

  /**
   * Queues error messages to the virtualization logger.<br>
   * 
   * @param msg
   * @param t
   */
  @Override
  public void error(String msg, Throwable t) {
    // Errors are dropped only at level 0 or below; the static disable flag is not consulted here.
    if (_virtualizationLoggingLevel <= 0)
      return; // is log turned off?

    if ((_virtualizationLoggingLevel == 3)
        || (_virtualizationLoggingLevel == 5)) {
      // At levels 3 and 5, a null throwable is replaced by a new one so that the caller's stack is
      // still captured.
      _virtualizationLogger.queueError(msg, (t == null) ? new Throwable() : t);
    } else
      _virtualizationLogger.queueError(msg, t);
  }

  /**
   * Queues info messages to the virtualization logger.<br>
   * 
   * @param msg
   */
  @Override
  public void info(String msg) {
    if (_virtualizationLoggingLevel <= 0 && !_disableLogging)
      return; // is log turned off?

    // Info messages are queued as debug entries with no argument string and no stack trace.
    _virtualizationLogger.queueDebug(msg, null, null);
  }

  @Override
  public Collection<JDBCProxyLogger> getJDBCProxyLoggers() {
    return _proxyLoggers;
  }

  @Override
  public void addJDBCProxyLogger(JDBCProxyLogger logger) {
    _proxyLoggers.add(logger);
  }

  private void flush() {
    for (final JDBCProxyLogger logger : _proxyLoggers) {
      logger.flush();
    }
  }

  @Override
  public void setVirtualizeServerUrl(String virtualizeServerUrl) {
    interalSetVirtualizeServerUrl(virtualizeServerUrl);
  }

  private void interalSetVirtualizeServerUrl(String virtualizeServerUrl) {
    // The first value wins, and later calls are ignored. Setting null leaves the field open, so a
    // later non-null call still takes effect.
    if (_virtualizeServerUrl != null) {
      return;
    }
    _virtualizeServerUrl = virtualizeServerUrl;
    _virtualizationLogger.setLogServerUrl(_virtualizeServerUrl);
  }

  @Override
  public String getVirtualizeServerUrl() {
    return _virtualizeServerUrl;
  }

  @Override
  public void setGroupId(String groupId) {
    internalSetGroupId(groupId);
  }

  private void internalSetGroupId(String groupId) {
    // The same first-value rule as the server URL; the value also becomes the logger's prefix.
    if (_groupId != null) {
      return;
    }
    _groupId = groupId;
    _virtualizationLogger.setPrefix(_groupId);
  }

  @Override
  public String getGroupId() {
    return _groupId;
  }

  @Override
  public void setVirtualizeServerPath(String virtualizeServerPath) {
    // Unlike the server URL and the group id, the path can be overwritten any number of times.
    _virtualizeServerPath = virtualizeServerPath;
  }

  @Override
  public String getVirtualizeServerPath() {
    return _virtualizeServerPath;
  }

  @Override
  public void cleanup() {
    // default implementation doesn't do anything
  }

  @Override
  public IVendorSpecific getVendorSpecific() {
    return _vendorSpecific;
  }

  @Override
  public void setVendorSpecific(IVendorSpecific vendorSpecific) {
    _vendorSpecific = vendorSpecific;
  }

  @Override
  public final void initFromProperties(Properties properties) {
    String virtualizeMode = properties.getProperty("parasoft.virtualize.mode");
    if (virtualizeMode != null) {
      // Goes through the same mapping as setVirtualizeMode, so a bad value only logs an error; it
      // can also trigger the record-mode flush.
      internalSetVirtualizeMode(virtualizeMode);
    }

    String virtualizeLogLevel = properties.getProperty("parasoft.virtualize.log.level");
    if (virtualizeLogLevel != null) {
      try {
        // A non-numeric value is reported through Assert and leaves the previous level in place.
        _virtualizationLoggingLevel = Integer.parseInt(virtualizeLogLevel);
      } catch (NumberFormatException e1) {
        Assert.catchReport(e1);
      }
    }

    String virtualizeGroupId = properties.getProperty("parasoft.virtualize.group.id");
    if (virtualizeGroupId != null) {
      // Uses the first-value rule, so a group id set earlier is not overridden by the property.
      internalSetGroupId(virtualizeGroupId);
    }

    String virtualizeServerUrl = properties.getProperty("parasoft.virtualize.server.url");
    if (virtualizeServerUrl != null) {
      interalSetVirtualizeServerUrl(virtualizeServerUrl);
    }

    String virtualizeServerPath = properties.getProperty("parasoft.virtualize.server.path");
    if (virtualizeServerPath != null) {
      _virtualizeServerPath = virtualizeServerPath;
    }

    String logDestination = properties.getProperty("parasoft.virtualize.log.destination");
    if (logDestination != null) {
      // Unlike setLogDestinationType, this step does not copy the server URL to the logger; the
      // server URL step just above has already done so when it took effect.
      _virtualizationLogger.setDestination(logDestination);
    }

    String logFileLocation = properties.getProperty("parasoft.virtualize.log.file.location");
    if (logFileLocation != null) {
      _virtualizationLogger.setLogFilePath(logFileLocation);
    }

    if (virtualizeMode != null) {
      // The debug lines run after every setting is applied, so they obey the new level. For
      // example, a log level property of 2 in the same set makes them visible, while the default
      // level 1 suppresses them.
      debug("Init property: parasoft.virtualize.mode=" + virtualizeMode);
    }
    if (virtualizeLogLevel != null) {
      debug("Init property: parasoft.virtualize.log.level=" + virtualizeLogLevel);
    }
    if (virtualizeGroupId != null) {
      debug("Init property: parasoft.virtualize.group.id=" + virtualizeGroupId);
    }
    if (virtualizeServerUrl != null) {
      debug("Init property: parasoft.virtualize.server.url=" + virtualizeServerUrl);
    }
    if (virtualizeServerPath != null) {
      debug("Init property: parasoft.virtualize.server.path=" + virtualizeServerPath);
    }
    if (logDestination != null) {
      debug("Init property: parasoft.virtualize.log.destination=" + logDestination);
    }
    if (logFileLocation != null) {
      debug("Init property: parasoft.virtualize.log.file.location=" + logFileLocation);
    }
  }
}
