package com.ellelia.virtualize.config.jdbc;

import java.util.Collection;
import java.util.Properties;

/**
 * Single source of settings, logging and vendor hooks shared by the JDBC proxy classes.
 * ResultSetData calls debug and error on it while recording and replaying rows, so implementations
 * must accept null senders, null messages and null causes as the javadoc below allows.
 */
public interface IConfigurationProvider
{
    // general configuration setting
    
    /**
     * Sets the groupId to use when persisting and retrieving data.
     * 
     * @param groupId
     */
    public void setGroupId(final String groupId);
    
    /**
     * Returns the groupId to use when persisting and retrieving data.
     */
    public String getGroupId();

    /**
     * Sets the base url to be used for communicating with Virtualize.  For example http://localhost:7001
     * 
     * @param uri
     */
    public void setVirtualizeServerUrl(final String uri);
    
    /**
     * Returns the base url to be used for communicating with Virtualize. For example http://localhost:7001.
     */
    public String getVirtualizeServerUrl();
    
    /**
     * Sets the external-server path used target the server of data to be recorded or emulated.  For example /default/jdbc/FooJDBC
     * where Virtualize is expected to be listening at http://localhost:7001/default/jdbc/FooJDBC.
     * 
     * @param path
     */
    public void setVirtualizeServerPath(final String path);
    
    /**
     * Returns the external-server path used target the server of data to be recorded or  emulated.  For example /default/jdbc/FooJDBC.
     * This is appended to the base server url.
     */
    public String getVirtualizeServerPath();
    
    /**
     * Configures the Virtualize mode used for communicating with Virtualize.
     * 
     * @param mode
     */
    public void setVirtualizeMode(final String mode);
    
    /**
     * Returns the id of the Virtualize mode used for communicating with Virtualize.
     */
    public int getVirtualizeMode();
    
    /**
     * Returns the name (String) of the Virtualize mode used for communicating with Virtualize.
     */
    public String getVirtualizeModeName();
    
    // general logging configuration settings
    
    /**
     * Sets the debug log level.
     * 
     * @param logLevel
     */
    public void setLogLevel(final int logLevel);
    
    /**
     * Returns the debug log level.
     */
    public int getLogLevel();
    
    /**
     * Sets the path and filename for persisting log messages.
     * 
     * @param path
     */
    public void setLogFilePath(final String path);
    
    /**
     * Returns the path and filename for persisting log messages.
     */
    public String getLogFilePath();
    
    /**
     * Sets the destination type (file/listeners) where logging output should
     * go
     * 
     * @param destination
     */
    public void setLogDestinationType(final String destination);
    
    /**
     * Returns the destination type (file/listeners) where logging output goes.
     */
    public String getLogDestinationType();
    
    // logging methods
    
    /**
     * Log an info level message.
     * 
     * @param message
     */
    public void info(final String message);
    
    /**
     * Log a debug level message.
     * 
     * @param message
     *            The debug message to log.
     */
    public void debug(final String message);
    
    /**
     * Log a debug level message event.  See debug(String) for other debug methods.
     * 
     * @param sender
     *            The object (or null) associated with this message.
     * @param method
     *            The method signature/name associated with this message or null.
     * @param message
     *            The first object associated with this event or null.
     */
    public void debug(final Object sender, final String method, final Object message);
    
    /**
     * Log a debug level message event.  See debug(Object, String, Object) for other debug methods.
     * 
     * @param sender
     *            The object (or null) associated with this message.
     * @param method
     *            The method signature/name associated with this message or null.
     * @param message
     *            The first object associated with this event or null.
     * @param args
     *            Any additional arguments associated with this event or null.
     */
    public void debug(final Object sender, final String method, final Object message, final Object... args);
    
    /**
     * Log a debug level message with optional associated exception.
     * 
     * @param message
     *            The debug message to log.
     * @param cause
     *            Any <tt>Throwable</tt> or null.
     */
    public void debug(final String message, final Throwable cause);
    
    /**
     * Log an error message with optional associated exception.
     * 
     * @param message
     *            The error message to log.
     * @param cause
     *            Any <tt>Throwable</tt> or null.
     */
    public void error(final String message, final Throwable cause);
    
    // external logger methods
    
    /**
     * Adds a JDBCProxyLogger.
     * 
     * @param logger
     */
    public void addJDBCProxyLogger(final JDBCProxyLogger logger);
    
    /**
     * Returns a collection of JDBCProxyLoggers that have been registered.
     */
    public Collection<JDBCProxyLogger> getJDBCProxyLoggers();
    
    // original used url methods
    
    /**
     * Stores the URL originally requested prior to being overridden.
     * 
     * @param url
     */
    public void setOriginalUrl(final String url);
    
    /**
     * Returns the URL originally requested prior to being overridden.
     */
    public String getOriginalUrl();
    
    /**
     * Records the initial DataSource that was configured to be proxied.
     * 
     * @param datasource
     */
    public void setParasoftDataSource(final IParasoftDataSource datasource);
    
    /**
     * Cleans up any persisted/stored configuration information and state.
     */
    public void cleanup();
    
    /**
     * Returns the vendor-specific implementation used for creating Virt* instances.
     */
    public IVendorSpecific getVendorSpecific();
    
    /**
     * Configures the vendor-specific implementation used for creating Virt* instances.
     * 
     * @param vendorSpec
     */
    public void setVendorSpecific(final IVendorSpecific vendorSpec);
    
    /**
     * Configures this instance using properties.
     * 
     * @param props - The configuration properties to use.
     */
    public void initFromProperties(final Properties props);
}
