/*
 * Describes a borrowed license: the server it came from, a client id, an expiration instant in
 * epoch milliseconds, feature states and the licensed tool with its version. It round-trips
 * through XML child tags. read parses the tags, decrypts the stored password and rejects missing
 * required values. store writes the same tags, with the password encrypted. The server descriptor
 * is optional, and read leaves it null when no host name is stored or the URI does not parse.
 * isValid checks the expiration against the system clock. equalConnectionAndTool matches two
 * records by server, client and tool.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.crypto.CryptUtil;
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
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BorrowedLicenseDescription {

  /**
   * May be null after read. store then writes no HostName, User or Pass tags.
   */
  private LicenseServerDescriptor _serverDescriptor = null;
  private String _sClientId = null;
  /**
   * Epoch milliseconds, compared against System.currentTimeMillis in isValid.
   */
  private long _lBorrowExpiration = 0;
  private FeaturesStates _features = null;
  private LicenseControllerInfo _licToolInfo = null;

  private static final String HOST_NAME_TAG = "HostName";
  private static final String USER_TAG = "User";
  private static final String PASS_TAG = "Pass";
  private static final String CLIENT_ID_TAG = "ClientId";
  private static final String EXPIRATION_DATE_TAG = "ExpirationDate";
  private static final String NAME_TAG = "Name";
  private static final String TOOL_TAG = "Tool";
  private static final String MAJOR_TAG = "Major";
  private static final String MINOR_TAG = "Minor";
  private static final String FEATURES_STATES_TAG = "FeaturesStates";

  public BorrowedLicenseDescription( LicenseServerDescriptor serverDescriptor,
                                     String sClientId,
                                     long lBorrowExpiration,
                                     FeaturesStates features,
                                     LicenseControllerInfo licToolInfo ) {
    _serverDescriptor = serverDescriptor;
    _sClientId = sClientId;
    _lBorrowExpiration = lBorrowExpiration;
    _features = features;
    _licToolInfo = licToolInfo;
  }

  /**
   * True only while the expiration is strictly in the future. For example, with expiration 1000:
   * at time 999 the difference 1 gives true, and at time 1000 the difference 0 gives false.
   */
  public boolean isValid() {
    if( (_lBorrowExpiration - System.currentTimeMillis()) > 0 ) {
      return true;
    }
    else {
      return false;
    }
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
   * Server and client id use null-tolerant equality, while the tool info must compareTo zero.
   * Expiration and feature states are ignored, so two borrows of the same tool from the same
   * server match even with different expiry.
   */
  public boolean equalConnectionAndTool( BorrowedLicenseDescription data ) {
    if( data == null ) {
      return false;
    }
    if( Objects.equals( getServerDescriptor(), data.getServerDescriptor() ) && Objects.equals( getClientId(), data.getClientId() )
        && getLicensedToolInfo().compareTo( data.getLicensedToolInfo() ) == 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Passes a null context, so the resulting descriptor is built without an OIDC service.
   */
  public static BorrowedLicenseDescription read( Node parent )
    throws XMLException {
    return read(parent, null);
  }

  /**
   * A null parent yields null instead of an exception.
   */
  public static BorrowedLicenseDescription read( Node parent, IParasoftServiceContext context )
    throws XMLException {
    if( parent == null ) {
      return null;
    }

    // A missing HostName leaves the URI string null and skips the descriptor entirely, while User
    // and Pass default to empty strings.
    String sServerURI = XMLUtil.getString( parent, HOST_NAME_TAG, null );
    String sUser = XMLUtil.getString( parent, USER_TAG, "" );
    String sPass = "";
    String sEncodedPass = XMLUtil.getString( parent, PASS_TAG, "" );
    if( !UString.isEmpty( sEncodedPass ) ) {
      try {
        // If decryption throws UnsupportedEncodingException, it is only logged; the password stays
        // empty and reading continues.
        sPass = CryptUtil.decryptPassword( sEncodedPass );
      }
      catch( UnsupportedEncodingException e ) {
        Logger.getLogger().warn( e );
      }
    }
    String sClientId = XMLUtil.getString( parent, CLIENT_ID_TAG, null );
    if( sClientId == null ) {
      throw new XMLException( "Incorrect CLIENT_ID_TAG value!" );
    }
    // -1 serves as the missing-value marker, so a stored expiration of exactly -1 is rejected just
    // like an absent tag. The same holds for both version numbers below.
    long lBorrowExipration = XMLUtil.getLong( parent, EXPIRATION_DATE_TAG, -1 );
    if( lBorrowExipration == -1 ) {
      throw new XMLException( "Incorrect EXPIRATION_DATE_TAG value!" );
    }

    String sLicToolId = XMLUtil.getString( parent, NAME_TAG, null );
    if( sLicToolId == null ) {
      throw new XMLException( "Incorrect NAME_TAG value!" );
    }
    // If no Tool tag is stored, the tool falls back to the Name value, so older records with only
    // Name still load.
    String sToolId = XMLUtil.getString( parent, TOOL_TAG, sLicToolId );
    int majorVer = XMLUtil.getInt( parent, MAJOR_TAG, -1 );
    if( majorVer == -1 ) {
      throw new XMLException( "Incorrect MAJOR_TAG value!" );
    }
    int minorVer = XMLUtil.getInt( parent, MINOR_TAG, -1 );
    if( minorVer == -1 ) {
      throw new XMLException( "Incorrect MINOR_TAG value!" );
    }
    LicenseControllerInfo licenseToolInfo = new LicenseControllerInfo( sLicToolId, sToolId, majorVer, minorVer );
    // The features node is passed on whether or not it was found. A null result from
    // FeaturesStates.read rejects the whole record.
    Node featuresStatesNode = XMLUtil.findNodeByName2( parent, FEATURES_STATES_TAG );
    FeaturesStates fs = FeaturesStates.read( featuresStatesNode );
    if( fs == null ) {
      throw new XMLException( "Incorrect FEATURES_STATES_TAG value!" );
    }
    LicenseServerDescriptor descriptor = null;
    if( sServerURI != null ) {
      try {
        URI uri = new URI( sServerURI );

        // A string that parses but has no host, such as a bare path, throws XMLException. A syntax
        // error, by contrast, is only logged below and leaves the descriptor null.
        if( uri.getHost() == null ) {
          throw new XMLException( "Incorrect HOST_NAME_TAG value!" );
        }
        IOidcService openIDConnectService = null;
        // The OIDC service is looked up only when a context was supplied.
        if( context != null) {
         openIDConnectService = ServiceUtil.getService( IOidcService.class , context);
        }

        // The descriptor's license type is taken from the stored feature states, not from a
        // separate tag.
        descriptor = new LicenseServerDescriptor( uri, fs.getLicenseType(), openIDConnectService );
        descriptor.setUserName( sUser );
        descriptor.setPassword( sPass );
      }
      catch( URISyntaxException e ) {
        Logger.getLogger().error( e );
      }
    }
    BorrowedLicenseDescription bld = new BorrowedLicenseDescription(
                                                                     descriptor,
                                                                     sClientId,
                                                                     lBorrowExipration,
                                                                     fs,
                                                                     licenseToolInfo );
    return bld;
  }

  /**
   * Tags mirror read. HostName, User and Pass depend on the descriptor, and ClientId is written
   * only when non-null. Expiration, tool data and features are always written. A record stored
   * with a null client id therefore fails when read back, since read requires ClientId.
   */
  public void store( Document document, Element parentNode )
    throws XMLException, XMLWriteException {
    if( _serverDescriptor != null ) {
      XMLUtil.setString( document, parentNode, HOST_NAME_TAG, _serverDescriptor.getServiceUri().toString() );
    }
    if( _serverDescriptor != null && _serverDescriptor.getUserName() != null ) {
      XMLUtil.setString( document, parentNode, USER_TAG, _serverDescriptor.getUserName() );
    }
    if( _serverDescriptor != null && _serverDescriptor.getPassword() != null ) {
      try {
        // Any exception during encryption is logged and the Pass tag is omitted, so a later read
        // yields an empty password.
        String sEncodedPass = CryptUtil.encryptPassword( _serverDescriptor.getPassword() );
        XMLUtil.setString( document, parentNode, PASS_TAG, sEncodedPass );
      }
      catch( Exception exc ) {
        Logger.getLogger().warn( exc );
      }
    }
    if( _sClientId != null ) {
      XMLUtil.setString( document, parentNode, CLIENT_ID_TAG, _sClientId );
    }
    XMLUtil.setLong( document, parentNode, EXPIRATION_DATE_TAG, _lBorrowExpiration );
    XMLUtil.setString( document, parentNode, NAME_TAG, getLicensedToolInfo().getId() );
    XMLUtil.setString( document, parentNode, TOOL_TAG, getLicensedToolInfo().getName() );
    XMLUtil.setInt( document, parentNode, MAJOR_TAG, getLicensedToolInfo().getMajorVersion() );
    XMLUtil.setInt( document, parentNode, MINOR_TAG, getLicensedToolInfo().getMinorVersion() );
    // Features go into their own child element, which read locates by the same FeaturesStates
    // name.
    Element featuresStatesElement = document.createElement( FEATURES_STATES_TAG );
    _features.store( document, featuresStatesElement );
    parentNode.appendChild( featuresStatesElement );
  }
}
