/*
 * Describes one license server endpoint as a URI, a license type, optional user name and password,
 * and an OIDC service, and offers two factories that build it from preferences. The basic factory
 * asks a DTP service registry for the "licenseServer" URI when the type is Network_LicServ, or for
 * the "license" URI otherwise, and copies the registry's user and password. The advanced factory
 * either asks another DTP for the "licenseServer" URI through a derived service context, or builds
 * the URI from protocol, host, port and path. Derived contexts are kept in a static map shared by
 * all callers. Equality and hashing use only the URI.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.services.RawConsoleServiceContext;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LicenseServerDescriptor {

   /**
    * This is the descriptor's identity: equals and hashCode look at no other field.
    */
   private final URI _uri;
   private final LicenseType _licenseType;
   private String _sPassword = null;
   private String _sUserName = null;
   private final IOidcService _openIDConnectService;
   /**
    * Maps a "host##port##contextPath##user##password" key to the context built for it by
    * prepareContext; the shown code only adds entries.
    */
   private static Map<String, IParasoftServiceContext> dtpKeyToDtpContext = new HashMap<String, IParasoftServiceContext>();

   /**
    * Network_Dtp is the default type, which LicenseValidator.createClient turns into a
    * LicenseServerClientV2.
    */
   public LicenseServerDescriptor( URI uri, IOidcService openIDConnectService ) {
      this( uri, LicenseType.Network_Dtp, openIDConnectService );
   }

   public LicenseServerDescriptor( URI uri, LicenseType licenseType, IOidcService openIDConnectService ) {
      _uri = uri;
      _licenseType = licenseType;
      _openIDConnectService = openIDConnectService;
   }

   public void setUserName( String sUserName ) {
      _sUserName = sUserName;
   }

   public void setPassword( String sPassword ) {
      _sPassword = sPassword;
   }

   public String getUserName() {
      return _sUserName;
   }

   public String getPassword() {
      return _sPassword;
   }

   public URI getServiceUri() {
      return _uri;
   }

   public LicenseType getLicenseType() {
      return _licenseType;
   }

   /**
    * Follows equals by hashing the URI alone; a null URI gives 31 * 1 + 0 = 31.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((_uri == null) ? 0 : _uri.hashCode());
      return result;
   }

   /**
    * Equal when both objects have exactly the same class and their URIs are equal or both null, so
    * a Network_Dtp and a Network_LicServ descriptor for the same URI are equal whatever their
    * credentials.
    */
   @Override
   public boolean equals( Object obj ) {
      if( this == obj )
         return true;
      if( obj == null )
         return false;
      if( getClass() != obj.getClass() )
         return false;
      LicenseServerDescriptor other = (LicenseServerDescriptor)obj;
      if( _uri == null ) {
         if( other._uri != null )
            return false;
      } else if( !_uri.equals( other._uri ) )
         return false;
      return true;
   }

   @Override
   public String toString() {
      return _uri.toString();
   }

   /**
    * Returns null when the registry has no URI for the chosen service or throws DtpException,
    * which is logged and not rethrown.
    */
   public static LicenseServerDescriptor createForNetworkBasic( IDtpServiceRegistry serviceRegistry,
      LicenseType licenseType, IOidcService openIDConnectService ) {
      try {
         URI uri;
         // Only Network_LicServ asks for "licenseServer"; every other type, null included, asks
         // for "license".
         if( licenseType == LicenseType.Network_LicServ ) {
            uri = serviceRegistry.getServiceURI( "licenseServer" );
         } else {
            uri = serviceRegistry.getServiceURI( "license" );
         }

         if( uri == null ) {
            return null;
         }
         LicenseServerDescriptor result = new LicenseServerDescriptor( uri, licenseType, openIDConnectService );

         // User and password are copied as the preferences give them, null included.
         IDtpPreferences prefs = serviceRegistry.getPreferences();
         result.setUserName( prefs.getUser() );
         result.setPassword( prefs.getPassword() );

         return result;
      } catch( DtpException e ) {
         Logger.getLogger().error( e );
      }

      return null;
   }

   /**
    * Returns null for null preferences, a missing registry, or an unresolvable URI; on success the
    * type is always Network_LicServ.
    */
   public static LicenseServerDescriptor createForNetworkAdvanced( ILicenseNetworkAdvancedPreferences licNetworkAdvancedPref ) {
      if( null == licNetworkAdvancedPref ) {
         return null;
      }

      String host = licNetworkAdvancedPref.getHost();
      int port = licNetworkAdvancedPref.getPort();
      String contextPath = licNetworkAdvancedPref.getContextPath();

      URI uri = null;
      final String licenseServerService = "licenseServer";
      if( ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType.ANOTHER_DTP.equals( licNetworkAdvancedPref.getType() ) ) {
         Logger.getLogger().debug( "Connect to another DTP (host: " + host + ", port: " + port + ", context path: "
            + contextPath + ") to get " + licenseServerService + " end-point URI." );
         // Reaches the other DTP through a context built from the original preferences with host,
         // port, path and credentials replaced.
         IParasoftServiceContext context = prepareContext( licNetworkAdvancedPref.getContext(), host, port, contextPath,
            licNetworkAdvancedPref.getUser(), licNetworkAdvancedPref.getPassword() );
         IDtpServiceRegistry serviceRegistry = ServiceUtil.getService( IDtpServiceRegistry.class, context );
         if( null == serviceRegistry ) {
            Logger.getLogger().warn( IDtpServiceRegistry.class.getSimpleName() + " is not available!" );
            return null;
         }
         try {
            // The elapsed time is measured only for the debug message.
            long start = System.currentTimeMillis();
            uri = serviceRegistry.getServiceURI( licenseServerService );
            long duration = System.currentTimeMillis() - start;
            Logger.getLogger().debug( uri + ", " + licenseServerService + " end-point URI has been obtained in "
               + duration + "[ms]." );
         } catch( DtpException e ) {
            // The URI stays null here, so the null check below ends the method with null.
            Logger.getLogger().error( licenseServerService + " URI cannot be obtained.", e );
         }

      } else {
         // The path is contextPath joined directly to getURI() with no separator added, e.g.
         // "/lic" + "/api" gives "/lic/api".
         uri = buildApiURI( licNetworkAdvancedPref.getProtocol(), host, port,
            contextPath + licNetworkAdvancedPref.getURI() );
      }
      if( null == uri ) {
         Logger.getLogger().error( "License server REST API URI cannot be obtained." );
         return null;
      }
      Logger.getLogger().debug(
         uri + " is going to be used to connect to " + licenseServerService + " end-point." );

      // The OIDC service comes from the preferences' own context, not from the DTP-derived one.
      LicenseServerDescriptor result = new LicenseServerDescriptor( uri, LicenseType.Network_LicServ,
         ServiceUtil.getService( IOidcService.class, licNetworkAdvancedPref.getContext() ) );
      result.setUserName( licNetworkAdvancedPref.getUser() );
      // A null password leaves the field at its initial null.
      String passwd = licNetworkAdvancedPref.getPassword();
      if( null != passwd ) {
         result.setPassword( passwd );
      }
      return result;
   }

   public IOidcService getOpenIDConnectService() {
      return _openIDConnectService;
   }

   /**
    * Builds or reuses a service context whose preferences are a copy of the original's with the
    * dtp.* connection values replaced.
    */
   private static IParasoftServiceContext prepareContext( IParasoftServiceContext originalContext, String host,
      int port, String contextPath, String user, String password ) {
      Properties preferences = new Properties();
      PropertiesUtil.safeCopyProperties( originalContext.getPreferences(), preferences );
      preferences.setProperty( "dtp.server", host );
      preferences.setProperty( "dtp.port", Integer.toString( port ) );
      preferences.setProperty( "dtp.context.path", contextPath );
      // A null user or password removes the key, so a value inherited from the original
      // preferences is not used.
      if( user != null ) {
         preferences.setProperty( "dtp.user", user );
      } else {
         preferences.remove( "dtp.user" );
      }
      if( password != null ) {
         preferences.setProperty( "dtp.password", password );
      } else {
         preferences.remove( "dtp.password" );
      }
      preferences.setProperty( "disable.services.cache", Boolean.TRUE.toString() );

      // A null user or password becomes the text "null", e.g. "host##8443##/grs##null##null".
      final String key = host + "##" + port
         + "##" + contextPath + "##" + user
         + "##" + password;
      // The first context made for a key is returned on later calls, and the freshly built
      // preferences above are then discarded.
      IParasoftServiceContext result = dtpKeyToDtpContext.get( key );
      if( result == null ) {
         // Console contexts keep their console in the new context.
         if( originalContext instanceof IConsoleServiceContext ) {
            IConsoleServiceContext consoleContext = (IConsoleServiceContext)originalContext;
            result = new RawConsoleServiceContext( preferences, consoleContext.getConsole() );
         } else {
            result = new RawServiceContext( preferences );
         }
         dtpKeyToDtpContext.put( key, result );
      }
      return result;
   }

   /**
    * Returns null after logging a URISyntaxException; createForNetworkAdvanced treats that null as
    * failure.
    */
   private static URI buildApiURI( String sScheme, String sHost, int port, String sPath ) {
      try {
         URIBuilder builder = new URIBuilder();
         builder.setScheme( sScheme );
         builder.setHost( sHost );
         builder.setPort( port );
         builder.setPath( sPath );
         return builder.build();
      } catch( URISyntaxException e ) {
         Logger.getLogger().error( e );
         return null;
      }
   }
}
