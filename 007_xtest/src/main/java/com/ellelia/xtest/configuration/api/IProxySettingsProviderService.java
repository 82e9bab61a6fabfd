package com.ellelia.xtest.configuration.api;

import com.ellelia.xtest.services.api.IParasoftService;

import java.net.URI;

/**
 * Representation of a service aimed to store proxy connection settings.
 * <p>
 * This service is intended to be a knowledge base of proxy connection-related
 * information. It is also responsible for providing various proxy-related settings to any
 * actors requiring such data. Moreover this service is the centralized source of
 * system-specific ways of proxy connection setup.
 * <p>
 * See also: <i>Dependency Inversion Principle</i>.
 * 
 * @see ProxyConfig
 * 
 */
public interface IProxySettingsProviderService extends IParasoftService {

  /**
   * Definicja złożonego typu dla komunikowania informacji o konfiguracji proxy dla
   * danego protokołu.
   */
  public enum ProxyScheme {
    /**
     * Constant names are lower case, so name() gives the scheme spelling as it appears in a URI,
     * for example "https".
     */
    http, https, socks, ftp;
  }
  
  /**
   * One entry per scheme; only scheme is fixed, while settings and nonProxyHosts are public
   * mutable fields.
   */
  public static class ProxyConfig {
    public final ProxyScheme scheme;
    public IProxyInfo settings;
    public String[] nonProxyHosts;
    
    /**
     * Only the scheme is set here; settings and nonProxyHosts stay null until a caller assigns
     * them.
     */
    public ProxyConfig(ProxyScheme scheme) {
      this(scheme, false);
    }

    /**
     * @param bSystem <code>true</code> if the system proxies are used for the scheme
     */
    public ProxyConfig(ProxyScheme scheme, boolean bSystem) {
      this.scheme = scheme;
      _bSystem = bSystem;
    }

    private final boolean _bSystem;

    public boolean isSystem() {
      return _bSystem;
    }
  }

  /**
   * Returns more specific proxy configuration for particular connection scheme. These
   * settings are specific to the concrete application.
   */
  ProxyConfig[] getProxyConfiguration();
  
  /**
   * Returns redirection proxy connection settings for given URI(url connection) or
   * <code>null</code> for direct, non proxy connection.
   * Note: This method mimics {@link java.net.ProxySelector#select} method.
   */
  IProxyInfo getProxy(URI uri);

}
