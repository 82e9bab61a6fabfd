/*
 * Resolves proxy settings from JVM system properties named by a scheme plus a fixed suffix, such
 * as "https.proxyHost". getProxy checks the scheme's proxySet flag and its nonProxyHosts patterns
 * against the URI host, then builds a ProxyInfo from the host, port, user and password properties.
 * getProxyConfiguration builds the same data for every ProxyScheme value without a host check, and
 * toJavaSystemProperties turns a ProxyConfig back into property entries. No state is kept, so
 * every call reads the current system properties.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.IProxyInfo;
import com.ellelia.xtest.configuration.api.IProxySettingsProviderService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Reads proxy configuration from system properties.
 */
public class DefaultProxySettingsProvider implements IProxySettingsProviderService {
  
  /**
   * Suffixes appended to a scheme name, so "http" plus PROXY_HOST gives the key "http.proxyHost".
   */
  private static final String PROXY_SET = ".proxySet";
  private static final String PROXY_HOST = ".proxyHost";
  private static final String PROXY_PORT = ".proxyPort";
  private static final String PROXY_USER = ".proxyUser";
  private static final String PROXY_PASS = ".proxyPassword";
  private static final String NON_PROXY_HOSTS = ".nonProxyHosts";

  @Override
  public IProxyInfo getProxy(URI uri) {
    String scheme = uri.getScheme();
    String host = uri.getHost();
    IProxyInfo proxy = getProxyInfo(scheme, host);
    if (proxy != null) {
      Logger.getLogger().debug("Found proxy data for URI: " + uri.toString() + ". Using: " + proxy.getHost() + ":" + proxy.getPort() + ", auth=" + proxy.isAuthenticated()); 
    }
    return proxy;
  }
  
  @Override
  public ProxyConfig[] getProxyConfiguration() {
    List<ProxyConfig> result = new ArrayList<ProxyConfig>();
    for (ProxyScheme scheme : ProxyScheme.values()) {
      // Boolean.getBoolean is true only when the property is set to "true" (any case), so a
      // missing flag skips the scheme.
      if (Boolean.getBoolean(scheme + PROXY_SET)) {
        ProxyInfo proxyInfo = getProxyInfo(scheme.name());
        if (proxyInfo != null) {
          ProxyConfig config = new ProxyConfig(scheme);
          config.settings = proxyInfo;
          config.nonProxyHosts = getNonProxyHosts(scheme.name());
          result.add(config);
        }
      }
    }
    return result.toArray(new ProxyConfig[result.size()]);
  }
  
  private IProxyInfo getProxyInfo(String scheme, String host) {
    // A proxy is returned only when the flag is on and the host matches none of the scheme's
    // nonProxyHosts patterns.
    if (Boolean.getBoolean(scheme + PROXY_SET) && !isNonProxyHost(host, scheme)) {
      return getProxyInfo(scheme);
    }
    return null;
  }

  private ProxyInfo getProxyInfo(String scheme) {
    String proxyHost = System.getProperty(scheme + PROXY_HOST);
    // A blank or missing host property yields null even when proxySet is true.
    if (UString.isNonEmptyTrimmed(proxyHost)) {
      // Stays -1 when the port property is missing or not a number, since Integer.parseInt(null)
      // also throws NumberFormatException.
      int port = -1;
      try {
        port = Integer.parseInt(System.getProperty(scheme + PROXY_PORT));
      } catch (NumberFormatException e) {
        // default port
      }
      return new ProxyInfo(proxyHost, port, System.getProperty(scheme + PROXY_USER), System.getProperty(scheme + PROXY_PASS));
    }
    return null;
  }

  private boolean isNonProxyHost(String host, String scheme) {
    // A URI without a host is never excluded, so it gets the proxy.
    if (UString.isNonEmptyTrimmed(host)) {
      String[] nonProxyHosts = getNonProxyHosts(scheme);
      if (nonProxyHosts != null) {
        for (String hostNamePattern : nonProxyHosts) {
          // Turns a glob into a regex, so "*.local" becomes ".*\.local"; Pattern.matches needs the
          // whole host to match, so "a.local" matches but "a.local.net" does not.
          hostNamePattern = hostNamePattern.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*");
          if (Pattern.matches(hostNamePattern, host)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private String[] getNonProxyHosts(String scheme) {
    String hosts = System.getProperty(scheme + NON_PROXY_HOSTS);
    // Splits on "|", so "localhost|*.local" gives two patterns; unset or blank gives null.
    return UString.isNonEmptyTrimmed(hosts) ? hosts.split("\\|") : null;
  }
  
  public static Properties toJavaSystemProperties(ProxyConfig config) {
    Properties result = new Properties();
    // SOCKS uses the unprefixed socksProxyHost and socksProxyPort keys and carries no credentials
    // or exclusions.
    if (config.scheme == ProxyScheme.socks) {
      result.setProperty("socksProxyHost", config.settings.getHost());
      result.setProperty("socksProxyPort", String.valueOf(config.settings.getPort()));
    } else {
      setSafely(config.scheme.name() + PROXY_SET, Boolean.TRUE.toString(), result);
      setSafely(config.scheme.name() + PROXY_HOST, config.settings.getHost(), result);
      // The port is written only when positive, so the -1 default leaves it out.
      if (config.settings.getPort() > 0) {
        setSafely(config.scheme.name() + PROXY_PORT, String.valueOf(config.settings.getPort()), result);
      }
      if (config.settings.isAuthenticated()) {
        setSafely(config.scheme.name() + PROXY_USER, config.settings.getUsername(), result);
        setSafely(config.scheme.name() + PROXY_PASS, config.settings.getPassword(), result);
      }
      if (!UArrays.isEmpty(config.nonProxyHosts)) {
        setSafely(config.scheme.name() + NON_PROXY_HOSTS, UString.concatenate(config.nonProxyHosts, "|"), result);
      }
    }
    return result;
  }
  
  /**
   * Null values are skipped because Properties, being a Hashtable, throws NullPointerException on
   * them.
   */
  private static void setSafely(String key, String value, Properties target) {
    if (value != null) {
      target.setProperty(key, value);
    }
  }
  
}
