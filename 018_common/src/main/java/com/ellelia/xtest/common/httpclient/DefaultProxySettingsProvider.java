/*
 * Picks the proxy for a URI and converts proxy configurations to and from JVM system properties.
 * System-proxy mode applies when java.net.useSystemProxies is true and the scheme has no manual
 * proxy with a host. In that mode the default ProxySelector supplies the address, and the
 * credentials come from prefixed system-proxy user and password properties. Otherwise the scheme's
 * proxySet, host, port, user and password properties are read, skipping hosts listed in its
 * nonProxyHosts. getProxyConfiguration lists manual entries before system ones, and
 * toJavaSystemProperties maps a configuration back to properties.
 */
package com.ellelia.xtest.common.httpclient;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.IProxyInfo;
import com.ellelia.xtest.configuration.api.IProxySettingsProviderService;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Default implementation of proxy configuration reader. Provides proxy setup from JVM wide setting: {@code java.net.useSystemProxies} and from
 * SOCKS and HTTP and HTTPS {@code .proxy*} settings.
 */
public class DefaultProxySettingsProvider implements IProxySettingsProviderService{

   /**
    * Suffixes appended to a scheme name, giving keys such as "http.proxyHost".
    */
   private final static String PROXY_SET = ".proxySet";
   private final static String PROXY_HOST = ".proxyHost";
   private final static String PROXY_PORT = ".proxyPort";
   private final static String PROXY_USER = ".proxyUser";
   private final static String PROXY_PASS = ".proxyPassword";
   /**
    * Prefix of the system-proxy credential keys, which are built as prefix, then scheme, then
    * suffix.
    */
   private final static String PARASOFT_PREFIX = "parasoft.";
   private final static String SYSTEM_PROXY_USER = ".systemProxyUser";
   private final static String SYSTEM_PROXY_PASS = ".systemProxyPassword";
   private final static String NON_PROXY_HOSTS = ".nonProxyHosts";

   private static final String USE_SYSTEM_PROXIES = "java.net.useSystemProxies";

   @Override
   public IProxyInfo getProxy(final URI uri){
      final String scheme = uri.getScheme();
      final String host = uri.getHost();

      // Manual settings win. Even with system proxies on, a scheme that has proxySet true and a
      // non-empty host takes the manual branch.
      if (isSystemProxyEnabled(scheme)){
         final IProxyInfo systemProxy = getSystemProxy(uri);
         if (null != systemProxy){
            Logger.getLogger().debug(
               "Found system proxy data for URI: " + uri.toString() + ". Using: " + systemProxy.getHost() + ":" + systemProxy.getPort() + ", auth=" + systemProxy.isAuthenticated());
         }
         // This is null when the selector yields no socket address, and the null is returned
         // without falling back to manual settings.
         return systemProxy;
      }
      else {
         // Null when proxySet is off, the host matches a non-proxy pattern, or no host property is
         // set.
         final IProxyInfo proxy = getProxyInfo(scheme, host);
         if (proxy != null){
            Logger.getLogger().debug(
               "Found manual proxy data for URI: " + uri.toString() + ". Using: " + proxy.getHost() + ":" + proxy.getPort() + ", auth=" + proxy.isAuthenticated());
         }
         return proxy;
      }
   }

   @Override
   public ProxyConfig[] getProxyConfiguration(){
      List<ProxyConfig> result = getManualProxyConfiguration();
      // Manual configurations come first in the array, followed by system ones.
      if (Boolean.getBoolean(USE_SYSTEM_PROXIES)){
         // Null credentials mean that http and https, when they have no stored system credentials,
         // get a system config with no settings.
         List<ProxyConfig> systemProxies = createSystemProxyConfiguration(null);
         result.addAll(systemProxies);
      }
      return result.toArray(new ProxyConfig[result.size()]);
   }

   public static List<ProxyConfig> createSystemProxyConfiguration(PasswordAuthentication auth){
      List<ProxyConfig> result = new ArrayList<ProxyConfig>();
      for (ProxyScheme scheme : ProxyScheme.values()){
         ProxyConfig config = createAuthenticatedSystemProxyConfig(scheme);
         // without stored credentials, http and https still get a system config, using the given credentials if any
         if (config == null && (scheme.equals( ProxyScheme.http) || scheme.equals( ProxyScheme.https ))){
            config = new ProxyConfig(scheme, true);
            if( auth != null ) {
               // Host null and port 0 because the system selector supplies the address, so only
               // the credentials are carried.
               config.settings = new ProxyInfo( null, 0, auth.getUserName(), String.valueOf( auth.getPassword() ));
            }
         }
         if (config != null){
            result.add(config);
         }
      }
      return result;
   }

   protected List<ProxyConfig> getManualProxyConfiguration(){
      List<ProxyConfig> result = new ArrayList<ProxyConfig>();
      for (ProxyScheme scheme : ProxyScheme.values()){
         // Only proxySet is checked here. A scheme whose host property is blank is dropped by the
         // null that getProxyInfo returns.
         if (Boolean.getBoolean(scheme + PROXY_SET)){
            IProxyInfo proxyInfo = getProxyInfo(scheme.name());
            if (proxyInfo != null){
               ProxyConfig config = new ProxyConfig(scheme);
               config.settings = proxyInfo;
               config.nonProxyHosts = getNonProxyHosts(scheme.name());
               result.add(config);
            }
         }
      }
      return result;
   }

   private boolean isSystemProxyEnabled(String scheme){
      // A host property made only of spaces counts as manual here, but getProxyInfo rejects it
      // after trimming. Such a URI therefore gets no proxy at all.
      if (Boolean.getBoolean(USE_SYSTEM_PROXIES) && !isManualProxyEnabled(scheme)){
         return true;
      }
      return false;
   }

   public static boolean isManualProxyEnabled(String scheme){
      if (Boolean.getBoolean(scheme + PROXY_SET) && UString.isNonEmpty(System.getProperty(scheme + PROXY_HOST))){
         return true;
      }
      return false;
   }

   private IProxyInfo getSystemProxy(URI uri){
      ProxySelector proxySelector = ProxySelector.getDefault();
      // The first entry whose address is an InetSocketAddress wins. Entries with no address, such
      // as Proxy.NO_PROXY, are skipped.
      List<Proxy> proxies = proxySelector.select(uri);
      for (Proxy proxy : proxies){
         if (proxy.address() instanceof InetSocketAddress){
            InetSocketAddress addr = (InetSocketAddress) proxy.address();
            final String scheme = uri.getScheme();
            // The password is passed on exactly as stored in the property, which
            // toJavaSystemProperties fills with CryptUtil output.
            return new ProxyInfo(addr.getHostName(), addr.getPort(),
               System.getProperty(PARASOFT_PREFIX + scheme + SYSTEM_PROXY_USER),
               System.getProperty(PARASOFT_PREFIX + scheme + SYSTEM_PROXY_PASS));
         }
      }
      return null;
   }

   private IProxyInfo getProxyInfo(final String scheme, final String host){
      // The non-proxy list is applied only in manual mode, and system mode leaves that decision to
      // the selector.
      if (Boolean.getBoolean(scheme + PROXY_SET) && !isNonProxyHost(host, scheme)){
         return getProxyInfo(scheme);
      }
      return null;
   }

   private IProxyInfo getProxyInfo(final String scheme){
      final String proxyHost = System.getProperty(scheme + PROXY_HOST);
      if (UString.isNonEmptyTrimmed(proxyHost)){
         // A missing or non-numeric port stays -1, because Integer.parseInt(null) also throws
         // NumberFormatException.
         int port = -1;
         try{
            port = Integer.parseInt(System.getProperty(scheme + PROXY_PORT));
         }
         catch (NumberFormatException e){
            // do nothing
         }
         return new ProxyInfo(proxyHost, port, System.getProperty(scheme + PROXY_USER),
            System.getProperty(scheme + PROXY_PASS));
      }
      return null;
   }

   private boolean isNonProxyHost(final String host, final String scheme){
      // A blank host, as for a URI without an authority, is never excluded.
      if (UString.isNonEmptyTrimmed(host)){
         final String[] nonProxyHosts = getNonProxyHosts(scheme);
         if (nonProxyHosts != null){
            for (String s : nonProxyHosts){
               String hostNamePattern = s;
               // "*.example.com" becomes ".*\.example\.com". That matches "a.example.com" but not
               // "example.com", because Pattern.matches needs the whole host to match, and the
               // match is case-sensitive.
               hostNamePattern = hostNamePattern.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*");
               if (Pattern.matches(hostNamePattern, host)){
                  return true;
               }
            }
            return false;
         }
      }
      return false;
   }

   private String[] getNonProxyHosts(String scheme){
      String hosts = System.getProperty(scheme + NON_PROXY_HOSTS);
      // Entries are split on "|", so "localhost|*.lan" gives two patterns. A blank or missing
      // property gives null.
      return UString.isNonEmptyTrimmed(hosts) ? hosts.split("\\|") : null;
   }

   /**
    * Using proxy configuration adds proper JVM setting as Java properties.
    *
    * @param config the proxy configuration
    * @return {@code Properties} object that contain JVM wide properties required to define proxy config
    */
   public static Properties toJavaSystemProperties(final ProxyConfig config){
      final Properties result = new Properties();

      // A system config writes only the useSystemProxies flag and optional credentials; host, port
      // and the non-proxy list are not written.
      if (config.isSystem()){
         // mark that we interest in system proxies
         result.setProperty(USE_SYSTEM_PROXIES, Boolean.TRUE.toString());
         if (config.settings != null && config.settings.isAuthenticated()){
            result.setProperty(PARASOFT_PREFIX + config.scheme + SYSTEM_PROXY_USER, config.settings.getUsername());
            // The password is written encrypted here, whereas the manual branch below writes it as
            // given.
            result.setProperty(PARASOFT_PREFIX + config.scheme + SYSTEM_PROXY_PASS, CryptUtil.encryptPassword(UString.getNotNull(config.settings.getPassword())));
         }
         return result;
      }

      if (config.settings == null){
         Logger.getLogger().warn("Not needed proxy config with no proxy settings attached: " + config.scheme);
         return result;
      }

      // SOCKS uses the JVM's socksProxyHost and socksProxyPort keys only, with no proxySet,
      // credentials or non-proxy list.
      if (config.scheme == ProxyScheme.socks){
         result.setProperty("socksProxyHost", config.settings.getHost());
         result.setProperty("socksProxyPort", String.valueOf(config.settings.getPort()));
         return result;
      }
      setSafely(config.scheme.name() + PROXY_SET, Boolean.TRUE.toString(), result);
      setSafely(config.scheme.name() + PROXY_HOST, config.settings.getHost(), result);
      // The port is written only when positive, so the -1 that getProxyInfo uses for a missing
      // port is not written back.
      if (config.settings.getPort() > 0){
         setSafely(config.scheme.name() + PROXY_PORT, String.valueOf(config.settings.getPort()), result);
      }
      if (config.settings.isAuthenticated()){
         setSafely(config.scheme.name() + PROXY_USER, config.settings.getUsername(), result);
         setSafely(config.scheme.name() + PROXY_PASS, config.settings.getPassword(), result);
      }
      if (!UArrays.isEmpty(config.nonProxyHosts)){
         // The entries are joined with "|", the same separator getNonProxyHosts splits on, so the
         // list survives a round trip.
         setSafely(config.scheme.name() + NON_PROXY_HOSTS, UString.concatenate(config.nonProxyHosts, "|"), result);
      }
      return result;
   }

   /**
    * Properties rejects null values with NullPointerException, so null values are skipped instead.
    */
   private static void setSafely(final String key, final String value, Properties target){
      if (value != null){
         target.setProperty(key, value);
      }
   }

   /**
    * Creates a system proxy configuration with credentials read from system properties,
    * or returns null when no credentials are set.
    */
   public static ProxyConfig createAuthenticatedSystemProxyConfig(ProxyScheme scheme){
      final String systemProxyUserValue = System.getProperty(PARASOFT_PREFIX + scheme + SYSTEM_PROXY_USER);
      final String systemProxyPasswordValue = System.getProperty(PARASOFT_PREFIX + scheme + SYSTEM_PROXY_PASS);
      ProxyInfo configInfo = new ProxyInfo(null, 0, systemProxyUserValue, systemProxyPasswordValue);
      // Returns null unless the ProxyInfo built from the two properties reports that it is
      // authenticated.
      if( !configInfo.isAuthenticated()){
         return null;
      }
      ProxyConfig passwordConfig = new ProxyConfig(scheme, true);
      passwordConfig.settings = configInfo;
      return passwordConfig;
   }

   public static ProxyInfo createProxyInfo(PasswordAuthentication passwordAuth, String scheme, String host, int port){
      final String userName = System.getProperty(PARASOFT_PREFIX + scheme + SYSTEM_PROXY_USER);
      final String password = System.getProperty(PARASOFT_PREFIX + scheme + SYSTEM_PROXY_PASS);
      // Stored system credentials take precedence. The given PasswordAuthentication is used only
      // when its user name is non-empty, and otherwise the result carries no credentials.
      if( UString.isNonEmpty( userName )){
         return new ProxyInfo( host, port, userName, password );
      } else if( passwordAuth != null && !passwordAuth.getUserName().isEmpty() ) {
         return new ProxyInfo( host, port, passwordAuth.getUserName(), String.valueOf( passwordAuth.getPassword() ) );
      } else {
         return new ProxyInfo( host, port );
      }
   }
}
