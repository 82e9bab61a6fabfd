package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.lic.client.LicenseVersion;
import com.ellelia.xtest.lic.client.Messages;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Meant to keep information about the way a given tool should access its license server
 * component:<br>
 * - the license server's URI (absolute, no variables), <br>
 * - what type of license to acquire from the server (LicenseType)<br>
 * - whether authentication is needed, and if so, with what credentials<br>
 */
public class LicenseServerDescriptor {
  
  /**
   * Only the URI takes part in equals and hashCode, so descriptors that differ in credentials,
   * license type or OIDC service compare equal.
   */
  private final URI _uri;
  private final LicenseType _licenseType;
  /**
   * User name and password are never null; the setters turn null into an empty string.
   */
  private String _sPassword = "";
  private String _sUserName = "";
  private final IOidcService _openIDConnectService;
  private static final String LICENSE_SERVER_PATH = "/licenseserver";

  public LicenseServerDescriptor(URI uri, IOidcService openIDConnectService) {
    // Defaults the license type to Network_LicServ.
    this(uri, LicenseType.Network_LicServ, openIDConnectService);
  }

  public LicenseServerDescriptor(URI uri, LicenseType licenseType, IOidcService openIDConnectService) {
    _uri = uri;
    _licenseType = licenseType;
    _openIDConnectService = openIDConnectService;
  }

  /**
   * @param sUserName may be null.
   */
  public void setUserName( String sUserName ) {
    _sUserName = (sUserName == null)? "" : sUserName;
  }

  /**
   * @param sPassword may be null.
   */
  public void setPassword( String sPassword ) {
    _sPassword = (sPassword == null)? "" : sPassword;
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

  public IOidcService getOpenIDConnectService() {
    return _openIDConnectService;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_uri == null) ? 0 : _uri.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    LicenseServerDescriptor other = (LicenseServerDescriptor)obj;
    if( _uri == null ) {
      if( other._uri != null ) {
        return false;
      }
    } else if( !_uri.equals( other._uri ) ) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Throws NullPointerException when the descriptor was built with a null URI, although equals
    // and hashCode accept one.
    return _uri.toString();
  }

  /**
   * Creates license server descriptor based on the endpoint obtained from DTP service registry
   * @param licType
   * @param context Xtest service context to obtain required services
   * @return new instance of license server descriptor or null if endpoint is not available.
   */
  public static LicenseServerDescriptor createForLicServOnDTP( LicenseType licType, 
          IParasoftServiceContext context ) {
    IDtpServiceRegistry serviceRegistry = ServiceUtil.getService( IDtpServiceRegistry.class, context );
    if (serviceRegistry == null) {
      Logger.getLogger().warnTrace( "IDtpServiceRegistry is not available." );
      return null;
    }
    try {
      // Times only the registry lookup, for the debug message below.
      long start = System.currentTimeMillis();
      URI uri = serviceRegistry.getServiceURI( "licenseServer" );
      if( uri == null ) {
        Logger.getLogger().info( "License Server REST API URI cannot be obtained." );
        return null;
      }
      long duration = (System.currentTimeMillis() - start);
      Logger.getLogger().debug( uri + " has been obtained in " + duration +
          " [ms] and is going to be used to connect to " + "licenseServer" + " end-point." );
      // The OIDC service is always looked up here, unlike the standalone factory, which uses it
      // only on request.
      IOidcService oidcService = ServiceUtil.getService( IOidcService.class, context );
      LicenseServerDescriptor result = new LicenseServerDescriptor( uri, licType, oidcService );
      IDtpPreferences prefs = serviceRegistry.getPreferences();
      // Credentials come from the DTP preferences, not the license network preferences.
      result.setUserName( prefs.getUser() );
      result.setPassword( prefs.getPassword() );
      return result;
    } catch( DtpException dtpe ) {
      Logger.getLogger().error( dtpe );
      return null;
    }
  }

  /**
   * Creates license server descriptor based on properties set explicitly in the user interface
   * @param licenseType
   * @param useOidc flag that decides if OIDC connection will be used (true) or not (false)
   * @param licNetAdvPrefs to obtain location of the License Server.
   * @param context Xtest service context to obtain required services
   * @return new instance of license server descriptor or null if license URL is not available.
   */
  public static LicenseServerDescriptor createForLicServStandalone( LicenseType licenseType, 
          boolean useOidc, ILicenseNetworkAdvancedPreferences licNetAdvPrefs, IParasoftServiceContext context ) {
    if( licNetAdvPrefs == null ) {
      Logger.getLogger().warnTrace( "ILicenseNetworkAdvancedPreferences are not available." );
      return null;
    }
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    // V2 uses a fixed server path; otherwise the path configured in the preferences is appended
    String sLicServerUrl = licNetAdvPrefs.getLicenseUrl();
    URI uri = null;
    if (LicenseVersion.isLicenseV2()) {
      uri = buildApiURI( sLicServerUrl + LICENSE_SERVER_PATH, console );
    } else {
      uri = buildApiURI( sLicServerUrl + licNetAdvPrefs.getURI(), console );
    }
    if( uri == null ) {
      Logger.getLogger().error( "License Server REST API URI cannot be obtained." );
      return null;
    }
    IOidcService oidcService = null;
    // Leaving the OIDC service null makes the descriptor carry no OIDC service.
    if (useOidc) {
      oidcService = ServiceUtil.getService( IOidcService.class, context );
    }
    LicenseServerDescriptor result = new LicenseServerDescriptor( uri, licenseType, oidcService );
    result.setUserName( licNetAdvPrefs.getUser() );
    result.setPassword( licNetAdvPrefs.getPassword() );
    return result;
  }

  /**
   * Returns null on any parse failure. Only a malformed URL is reported to the console; a URI
   * syntax error is only logged.
   */
  private static URI buildApiURI( String sUrl, IConsole console ) {
    try {
      return new URL( sUrl ).toURI();
    } catch( URISyntaxException urie ) {
      Logger.getLogger().error( urie );
    } catch( MalformedURLException urle ) {
      String sBadUrlMsg = NLS.bind( Messages.BAD_LICENSE_SERVER_URL, sUrl );
      console.write( sBadUrlMsg, MessageSeverity.NORMAL );
      Logger.getLogger().error( sBadUrlMsg, urle );
    }
    return null;
  }

}
