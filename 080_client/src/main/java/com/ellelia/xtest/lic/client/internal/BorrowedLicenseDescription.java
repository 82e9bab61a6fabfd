/*
 * Holds one borrowed license (server connection, client id, expiration time, feature states and
 * licensed tool) and converts it to and from child elements of an XML node. read parses those
 * children, rejects the description with an XMLException when a required tag is missing, decrypts
 * the stored password and builds a LicenseServerDescriptor from the host URI. store writes the
 * same tags back and encrypts the password. The fields are set only in the constructor, and both
 * methods must use the same tag names.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.dtp.DtpUtil;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.common.xml.XMLWriteException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Data object storing information for borrowed license
 */
public class BorrowedLicenseDescription {

  /**
   * Null when the stored data has no host name or the URI fails to parse; store then writes no
   * host, version, user or password tags.
   */
  private LicenseServerDescriptor _serverDescriptor = null;
  private String _sClientId = null;
  /**
   * Absolute expiration in epoch milliseconds, such as the value from
   * BorrowedLicenseManager.createBorrowExpiration.
   */
  private long _lBorrowExpiration = 0;
  private FeaturesStates _features = null;
  private LicenseControllerInfo _licToolInfo = null;

  /**
   * Each tag names one child element; read and store must agree on them, or files written earlier
   * can no longer be read.
   */
  private static final String HOST_NAME_TAG = "HostName"; //$NON-NLS-1$
  private static final String HOST_VERSION_TAG = "HostVersion";
  private static final String USER_TAG = "User";
  private static final String PASS_TAG = "Pass";
  private static final String CLIENT_ID_TAG = "ClientId"; //$NON-NLS-1$
  private static final String EXPIRATION_DATE_TAG = "ExpirationDate"; //$NON-NLS-1$
  private static final String NAME_TAG = "Name"; //$NON-NLS-1$
  private static final String TOOL_TAG = "Tool"; //$NON-NLS-1$
  private static final String MAJOR_TAG = "Major"; //$NON-NLS-1$
  private static final String MINOR_TAG = "Minor"; //$NON-NLS-1$

  private static final String FEATURES_STATES_TAG = "FeaturesStates"; //$NON-NLS-1$

  /**
   * @param serverDescriptor - license server descriptor
   * @param sClientId        - string containing unique id of borrowed license
   * @param lBorrowExpiration - Borrowed license expiration date
   * @param features          - information of features states
   * @param licToolInfo      - information about licensed tool
   */
  public BorrowedLicenseDescription( LicenseServerDescriptor serverDescriptor,
                                     String sClientId,
                                     long lBorrowExpiration,
                                     FeaturesStates features,
                                     LicenseControllerInfo licToolInfo )
  {
    _serverDescriptor = serverDescriptor;
    _sClientId = sClientId;
    _lBorrowExpiration = lBorrowExpiration;
    _features = features;
    _licToolInfo = licToolInfo;
  }

  /**
   * @return true - expiration time is still greater than current time
   */
  public boolean isValid() {
    // An expiration equal to the current time already counts as expired; for example, expiration
    // 5000 at time 5000 gives 0, so the result is false.
    if( (_lBorrowExpiration - System.currentTimeMillis()) <= 0 ) {
      return false;
    }
    return true;
  }

  public long getBorrowExpiration() {
    return _lBorrowExpiration;
  }

  public LicenseServerDescriptor getServerDescriptor() {
    return _serverDescriptor;
  }

  public String getClientId() {
    return _sClientId;
  }

  public FeaturesStates getFeaturesStates() {
    return _features;
  }

  public LicenseControllerInfo getLicensedToolInfo() {
    return _licToolInfo;
  }

  /**
   * Compare this borrow object with another given as parameter. Server
   * descriptor, client id and tool information are compared; feature
   * states are not.
   * This method is usually invoked from borrow license manager.
   * @param data - object to compare with current state
   * @return true if server descriptor, client id and licensed tool info are the same
   */
  public boolean equalConnectionAndTool( BorrowedLicenseDescription data ) {
    // The manager passes its current license here, which is null when nothing is borrowed, so a
    // first borrow always counts as a different connection.
    if( data == null ) {
      return false;
    }
    // Tool info is matched with compareTo returning 0, not equals; feature states are ignored, so
    // a re-borrow that only changes features keeps the same connection.
    if( getServerDescriptor().equals( data.getServerDescriptor() ) &&
      getClientId().equals( data.getClientId() ) &&
      getLicensedToolInfo().compareTo( data.getLicensedToolInfo() ) == 0 )
    {
      return true;
    }
    return false;
  }

  public static BorrowedLicenseDescription read( Node parent ) throws XMLException {
    // Without a context, no OIDC service is attached to the descriptor and the console is looked
    // up with a null context.
    return read(parent, null);
  }

  /**
   * Returns null only for a null parent; host name, host version, user, password and tool are
   * optional, and every other tag is required.
   */
  public static BorrowedLicenseDescription read( Node parent, IParasoftServiceContext context ) throws XMLException {
    if( parent == null ) {
      return null;
    }
    String sServerURI = XMLUtil.getString( parent, HOST_NAME_TAG, null );
    // defaults to 1 when no host version is stored
    int serverVersion = XMLUtil.getInt(parent, HOST_VERSION_TAG, 1);

    String sUser = XMLUtil.getString( parent, USER_TAG, "" );

    // The password stays empty when the tag is absent or when decryption throws
    // UnsupportedEncodingException, which is logged and not rethrown.
    String sPass = "";
    String sEncodedPass = XMLUtil.getString( parent, PASS_TAG, "" );
    if( !UString.isEmpty( sEncodedPass ) ) {
      try {
        sPass = CryptUtil.decryptPassword( sEncodedPass );
      } catch( UnsupportedEncodingException e ) {
        Logger.getLogger().warn( e );
      }
    }

    String sClientId = XMLUtil.getString( parent, CLIENT_ID_TAG, null );
    if( sClientId == null ) {
      throw new XMLException( "Incorrect CLIENT_ID_TAG value!" ); //$NON-NLS-1$
    }
    // -1 marks an absent value, so a stored expiration of exactly -1 is rejected as well.
    long lBorrowExipration = XMLUtil.getLong( parent, EXPIRATION_DATE_TAG, -1 );
    if( lBorrowExipration == -1 ) {
      throw new XMLException( "Incorrect EXPIRATION_DATE_TAG value!" ); //$NON-NLS-1$
    }

    String sLicToolId = XMLUtil.getString( parent, NAME_TAG, null );
    if( sLicToolId == null ) {
      throw new XMLException( "Incorrect NAME_TAG value!" ); //$NON-NLS-1$
    }
    // Tool falls back to the Name value, so data without a Tool tag gets the same id and name.
    String sToolId = XMLUtil.getString( parent, TOOL_TAG, sLicToolId );
    // -1 marks an absent tag for both version numbers.
    int majorVer = XMLUtil.getInt( parent, MAJOR_TAG, -1 );
    if( majorVer == -1 ) {
      throw new XMLException( "Incorrect MAJOR_TAG value!" ); //$NON-NLS-1$
    }
    int minorVer = XMLUtil.getInt( parent, MINOR_TAG, -1 );
    if( minorVer == -1 ) {
      throw new XMLException( "Incorrect MINOR_TAG value!" ); //$NON-NLS-1$
    }
    LicenseControllerInfo licenseInfo = new LicenseControllerInfo( sLicToolId, sToolId, majorVer, minorVer );

    // The license type inside these feature states is also passed to the server descriptor below.
    Node featuresStatesNode = XMLUtil.findNodeByName2( parent, FEATURES_STATES_TAG );
    FeaturesStates fs = FeaturesStates.read( featuresStatesNode );
    if( fs == null ) {
      throw new XMLException( "Incorrect FEATURES_STATES_TAG value!" ); //$NON-NLS-1$
    }

    LicenseServerDescriptor descriptor = null;
    if (sServerURI != null) {
      // check for unsafe connection over HTTP
      if (sServerURI.startsWith("http://") && !DtpUtil.isDTPLegacyProtocolEnabled()) { //$NON-NLS-1$
        IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
        Logger.getLogger().warn("Detected unsafe HTTP protocol in license server URL. Use HTTPS instead.");
        console.writeln(com.ellelia.xtest.lic.client.Messages.URL_HTTP_PROTOCOL_ERROR, MessageSeverity.HIGH);
      }

      try {
        URI uri = new URI(sServerURI);
        // A URI without a host ends the read with this XMLException, while a URISyntaxException is
        // only logged and leaves the descriptor null.
        if( uri.getHost() == null ) {
          throw new XMLException( "Incorrect HOST_NAME_TAG value!" ); //$NON-NLS-1$
        }
        IOidcService oidcService = null;
        if (context != null){
          // The OIDC service is looked up only when a context is given.
          oidcService = ServiceUtil.getService(IOidcService.class, context);
        }
        descriptor = new LicenseServerDescriptor(uri, serverVersion, fs.getLicenseType(), oidcService, sUser, sPass);
      } catch (URISyntaxException urie) {
        Logger.getLogger().error(urie);
      }
    }


    BorrowedLicenseDescription bld = new BorrowedLicenseDescription( descriptor,
      sClientId, lBorrowExipration, fs, licenseInfo );
    return bld;
  }

  public void store( Document document, Element parentNode ) throws XMLException, XMLWriteException {
    // Connection data is written only when a descriptor exists, matching read, which treats these
    // tags as optional.
    if( _serverDescriptor != null ) {
      XMLUtil.setString( document, parentNode, HOST_NAME_TAG, _serverDescriptor.getServiceUri().toString());
      XMLUtil.setInt(document, parentNode, HOST_VERSION_TAG, _serverDescriptor.getServerVersion());
      // store username and password for use when releasing borrowed license
      if( _serverDescriptor.getUserName() != null ) {
        XMLUtil.setString(document, parentNode, USER_TAG, _serverDescriptor.getUserName());
      }
      // If encryption fails, no Pass tag is written, so a later read yields an empty password.
      if( _serverDescriptor.getPassword() != null ) {
        try {
          String sEncodedPass = CryptUtil.encryptPassword( _serverDescriptor.getPassword() );
          XMLUtil.setString(document, parentNode, PASS_TAG, sEncodedPass);
        } catch (Exception exc) {
          // only log if unable to encrypt and skip storing the password
          Logger.getLogger().warn( exc );
        }
      }
    }
    if( _sClientId != null ) {
      XMLUtil.setString( document, parentNode, CLIENT_ID_TAG, _sClientId );
    }
    XMLUtil.setLong( document, parentNode, EXPIRATION_DATE_TAG, _lBorrowExpiration );
    // Name holds getId and Tool holds getName, the first two arguments that read passes back into
    // the LicenseControllerInfo constructor.
    XMLUtil.setString( document, parentNode, NAME_TAG, getLicensedToolInfo().getId() );
    XMLUtil.setString( document, parentNode, TOOL_TAG, getLicensedToolInfo().getName() );
    XMLUtil.setInt( document, parentNode, MAJOR_TAG, getLicensedToolInfo().getMajorVersion() );
    XMLUtil.setInt( document, parentNode, MINOR_TAG, getLicensedToolInfo().getMinorVersion() );

    // Feature states get their own element, which read finds again by name.
    Element featuresStatesElement = document.createElement( FEATURES_STATES_TAG );
    _features.store( document, featuresStatesElement );
    parentNode.appendChild( featuresStatesElement );
  }

}
