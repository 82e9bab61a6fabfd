package com.ellelia.xtest.jdbc.virt.driver;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.jdbc.IParasoftDataSource;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.virtualize.config.proxy.Assert;
import com.ellelia.xtest.jdbc.virt.delegate.AbstractDelegate;
import com.ellelia.xtest.jdbc.virt.driver.oracle.OracleVendorSpecific;
import com.ellelia.xtest.jdbc.virt.proxy.AbstractJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.ConnectionDelegator;
import com.ellelia.xtest.jdbc.virt.proxy.DefaultVendor;
import com.ellelia.xtest.jdbc.virt.proxy.DriverDelegator;
import com.ellelia.xtest.jdbc.virt.proxy.IJDBCProxyDriverManagerResources;
import com.ellelia.xtest.jdbc.virt.proxy.ProxyDriverManager;
import com.ellelia.xtest.jdbc.virt.proxy.Version;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The proxy JDBC driver, registered with the DriverManager when the class loads (also through
 * META-INF/services/java.sql.Driver). It accepts URLs of the form
 * <code>jdbc:parasoft:proxydriver:[setting=value&amp;...]:@&lt;database URL&gt;</code>, where the
 * settings are those of the proxy data sources (virtualizemode, virtualizeserverurl,
 * virtualizeserverpath, virtualizegroupid, logdestinationtype, logfilepath). It connects through
 * the database's own driver and hands back a connection that passes the calls on, records them or
 * answers them from the virtualization server, as the configuration provider's mode says.
 */
@SuppressWarnings("nls")
public class JDBCProxyDriver implements Driver, IJDBCProxyDriverManagerResources {

  public static final String URL_PREFIX = "jdbc:parasoft:proxydriver:";

  private static final String ORACLE_URL_PREFIX = "jdbc:oracle:";

  public static final int MAJOR_VERSION;

  public static final int MINOR_VERSION;

  static {
    // e.g. "1.0-SNAPSHOT (timestamp)" gives 1 and 0
    Matcher version = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(String.valueOf(Version.getVersion()));
    // find() anchors at the start of the text, so "2.3.1" gives 2 and 3. A null or unparsable
    // version gives 0 and 0.
    boolean found = version.find();
    MAJOR_VERSION = found ? Integer.parseInt(version.group(1)) : 0;
    MINOR_VERSION = found ? Integer.parseInt(version.group(2)) : 0;

    // The manager is set up before registration, so it is ready by the time DriverManager can
    // route a URL to this driver.
    ProxyDriverManager.init();
    try {
      DriverManager.registerDriver(new JDBCProxyDriver());
    }
    catch (SQLException e) {
      // A failed registration is reported rather than thrown, so loading this class never fails
      // because of it.
      Assert.catchReport(e);
    }
  }

  /**
   * The provider for every connection made by this driver; without one, each connection gets a
   * new provider from ProxyDriverManager.
   */
  private IConfigurationProvider _provider;

  /**
   * Applies to every later connect call on this instance. Connections already made keep the
   * provider they were given.
   */
  public void setConfigurationProvider(IConfigurationProvider provider) {
    _provider = provider;
  }

  public static String getMaskedUrl(String url) {
    return DriverUrlUtil.maskUrl(url);
  }

  /**
   * Oracle connections get the Oracle interfaces; any other database the plain JDBC ones.
   */
  public static void setVendorSpecific(String url, IConfigurationProvider provider) {
    // A null URL gets the default vendor.
    if (url != null && url.startsWith(ORACLE_URL_PREFIX)) {
      provider.setVendorSpecific(new OracleVendorSpecific());
    }
    else {
      provider.setVendorSpecific(new DefaultVendor());
    }
  }

  /**
   * Wraps the connection that the creator makes, on first use, in a proxy that follows the
   * provider's mode.
   */
  public static Connection getDelegate(IConfigurationProvider provider, IJDBCResourceCreator<Connection> creator) {
    // The vendor must already be set on the provider, as connect does through setVendorSpecific
    // just before this.
    IVirtConnection virt = provider.getVendorSpecific().createVirtConnection(provider);
    virt.setResourceCreator(creator);
    Class<?>[] connectionInterfaces = provider.getVendorSpecific().getConnectionInterfaces();
    // The proxy class is defined in the first interface's class loader, so every interface in the
    // list must be visible from that loader.
    return (Connection) Proxy.newProxyInstance(connectionInterfaces[0].getClassLoader(),
                                               connectionInterfaces,
                                               new ConnectionDelegator(creator, virt, provider));
  }

  public boolean acceptsURL(String url) throws SQLException {
    return url != null && url.startsWith(URL_PREFIX);
  }

  public Connection connect(String url, Properties info) throws SQLException {
    // Null tells DriverManager to try the other registered drivers, as the Driver contract asks
    // for a URL this driver does not take.
    if (!acceptsURL(url)) {
      return null;
    }
    // A connection made without a set provider gets its own, so the URL settings of one connection
    // do not carry over to another.
    final IConfigurationProvider provider = _provider != null ? _provider : ProxyDriverManager.createConfiguration();
    final String dbUrl = AbstractDelegate.configureDataSourceFromProperty(url, provider, new UrlSettings(provider));
    // If the remaining URL still has the proxy prefix, DriverManager.getDriver would return this
    // driver again and connect would call itself.
    if (acceptsURL(dbUrl)) {
      String msg = WRONG_URL + ": " + getMaskedUrl(url) + " (expected " + URL_PREFIX + "[settings]:@<database URL>)";
      provider.error(msg, null);
      throw new SQLException(msg);
    }
    // Throws SQLException when no registered driver accepts the database URL.
    final Driver driver = DriverManager.getDriver(dbUrl);
    provider.debug("Connecting through " + driver.getClass().getName(), "connect", this, getMaskedUrl(dbUrl));

    // One of two paths: either the real driver is wrapped and connects at once, or the connection
    // is wrapped and opened on first use.
    if (!ProxyDriverManager.getDriverProxiesConnectionsDirectly()) {
      Driver proxy = (Driver) Proxy.newProxyInstance(Driver.class.getClassLoader(),
                                                     new Class<?>[] { Driver.class },
                                                     new DriverDelegator(driver, provider));
      return proxy.connect(dbUrl, info);
    }
    // The masked form stored here is also what the virtual metadata reports from getURL.
    provider.setOriginalUrl(getMaskedUrl(dbUrl));
    setVendorSpecific(dbUrl, provider);
    return getDelegate(provider, new AbstractJDBCResourceCreator<Connection>() {
      @Override
      protected Connection createResource() throws Throwable {
        // info is passed on unchanged, so the user and password given to this driver reach the
        // real one.
        return driver.connect(dbUrl, info);
      }

      public void close() throws SQLException {
        // Closing before the real connection was ever made does nothing.
        if (_resource != null) {
          _resource.close();
        }
      }
    });
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    // Settings are read from the URL only, so none are advertised here.
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return MAJOR_VERSION;
  }

  public int getMinorVersion() {
    return MINOR_VERSION;
  }

  /**
   * The proxy itself is no full JDBC implementation: what it can answer depends on the database
   * driver behind it and on the recorded data.
   */
  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    // The driver does not log through java.util.logging.
    throw new SQLFeatureNotSupportedException("Not supported");
  }

  /**
   * The settings in a proxy URL, applied to the connection's provider by their setter names
   * (public, so that they can be called by reflection).
   */
  public static class UrlSettings implements IParasoftDataSource {

    /**
     * Every setter writes straight into the provider, so a setting takes effect for the connection
     * being made.
     */
    private final IConfigurationProvider _settings;

    public UrlSettings(IConfigurationProvider provider) {
      _settings = provider;
    }

    public IConfigurationProvider getProvider() {
      return _settings;
    }

    public void setVirtualizeMode(String mode) {
      _settings.setVirtualizeMode(mode);
    }

    public String getVirtualizeMode() {
      return _settings.getVirtualizeModeName();
    }

    public void setLogDestinationType(String logDestinationType) {
      _settings.setLogDestinationType(logDestinationType);
    }

    public String getLogDestinationType() {
      return _settings.getLogDestinationType();
    }

    public void setLogFilePath(String logfilepath) {
      _settings.setLogFilePath(logfilepath);
    }

    public String getLogFilePath() {
      return _settings.getLogFilePath();
    }

    public void setLogLevel(int loglevel) {
      _settings.setLogLevel(loglevel);
    }

    public int getLogLevel() {
      return _settings.getLogLevel();
    }

    public void setVirtualizeServerUrl(String virtualizeServerUrl) {
      _settings.setVirtualizeServerUrl(virtualizeServerUrl);
    }

    public String getVirtualizeServerUrl() {
      return _settings.getVirtualizeServerUrl();
    }

    public void setVirtualizeServerPath(String virtualizeServerPath) {
      _settings.setVirtualizeServerPath(virtualizeServerPath);
    }

    public String getVirtualizeServerPath() {
      return _settings.getVirtualizeServerPath();
    }

    public void setVirtualizeGroupId(String virtualizeGroupId) {
      _settings.setGroupId(virtualizeGroupId);
    }

    public String getVirtualizeGroupId() {
      return _settings.getGroupId();
    }

    public String getOriginalUrl() {
      return _settings.getOriginalUrl();
    }
  }
}
