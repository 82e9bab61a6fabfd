package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.oidc.IOidcService;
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
 * Holds data related to single borrowed license.
 */
public class BorrowedLicenseDescription {

  /** Reference to server of the borrowed license */
  private LicenseServerDescriptor _serverDescriptor = null;

  /** Client id for which borrowed license was given */
  private String _sClientId = null;

  /** Time of borrowed license expiration */
  private long _lBorrowExpiration = 0;

  /** Features states of borrowed license */
  private FeaturesStates _features = null;

  /** Information about licensed tool */
  private LicenseControllerInfo _licToolInfo = null;

  /**
   * Creates description for borrowed license with given data.
   *
   * @param serverDescriptor
   *          reference to server of the borrowed license
   * @param sClientId
   *          client id for which borrowed license was given
   * @param lBorrowExpiration
   *          time of borrowed license expiration
   * @param features
   *          features states of borrowed license
   * @param licToolInfo
   *          information about licensed tool
   */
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

  /** @return <code>true</code> if described borrowed license is currently active or <code>false</code> otherwise */
  public boolean isValid() {
    // Comparing through the difference rather than against the clock directly; an expiration equal
    // to the current time counts as inactive.
    if( _lBorrowExpiration - System.currentTimeMillis() > 0 ) {
      return true;
    }

    return false;
  }

  /** @return borrowed license expiration time */
  public long getBorrowExpiration() {
    return _lBorrowExpiration;
  }

  /** @return license server's reference */
  public LicenseServerDescriptor getServerDescriptor() {
    return _serverDescriptor;
  }

  /** @return client id for which license was given */
  public String getClientId() {
    return _sClientId;
  }

  /** @return features related to borrowed license states */
  public FeaturesStates getFeaturesStates() {
    return _features;
  }

  /** @return information about licensed tool */
  public LicenseControllerInfo getLicensedToolInfo() {
    return _licToolInfo;
  }

  /**
   * @return <code>true</code> if provided object has the same server, client id and licensed tool as this
   *         or <code>false</code> otherwise
   */
  public boolean equalConnectionAndTool( BorrowedLicenseDescription data ) {
    if( data == null ) {
      return false;
    }

    // Throws NullPointerException if either side has a null server descriptor or client id, or
    // this side has null tool info; read can produce a null descriptor.
    if( this.getServerDescriptor().equals( data.getServerDescriptor() ) &&
      this.getClientId().equals( data.getClientId() ) &&
      this.getLicensedToolInfo().compareTo( data.getLicensedToolInfo() ) == 0 ) {
      return true;
    }

    return false;
  }

  ///////////////////////////
  // XML serialization     //
  ///////////////////////////

  /** 
   * XML tag constants. Used for serialization.
   */
  private static final String HOST_NAME_TAG        = "HostName";
  private static final String USER_TAG             = "User";
  private static final String PASS_TAG             = "Pass";
  private static final String CLIENT_ID_TAG        = "ClientId";
  private static final String EXPIRATION_DATE_TAG  = "ExpirationDate";
  private static final String NAME_TAG             = "Name";
  private static final String TOOL_TAG             = "Tool";
  private static final String MAJOR_TAG            = "Major";
  private static final String MINOR_TAG            = "Minor";
  private static final String FEATURES_STATES_TAG  = "FeaturesStates";

  /**
   * Read the values from the supplied Xml node. Execute {@code store} method to perform data serialization
   * to Xml.
   * 
   * @param parent
   *          node related to {@code BorrowedLicenseDescription}
   * @return <code>BorrowedLicenseDescription</code> object or null if input node is null.
   * @exception XMLException
   *              exception
   */
  public static BorrowedLicenseDescription read( Node parent ) throws XMLException {
    return read( parent, null );
  }

  /**
   * Read the values from the supplied Xml node, using the given context (may be null) to look up
   * the OpenID Connect service for the server descriptor.
   */
  public static BorrowedLicenseDescription read( Node parent, IParasoftServiceContext context ) throws XMLException {
    // A null node yields null rather than an exception, so callers must check the result.
    if( parent == null ) {
      return null;
    }

    String sServerURI = XMLUtil.getString( parent, HOST_NAME_TAG, null );
    String sUser = XMLUtil.getString( parent, USER_TAG, null );

    String sPass = null;
    String sEncodedPass = XMLUtil.getString( parent, PASS_TAG, null );
    // A password that fails to decrypt is logged and dropped, so the descriptor ends up with no
    // password instead of failing the read.
    if( sEncodedPass != null ) {
      try {
        sPass = CryptUtil.decryptPassword( sEncodedPass );
      } catch( UnsupportedEncodingException e ) {
        Logger.getLogger().warn( e );
      }
    }

    // Client id, expiration, name, major, minor and features states are mandatory; user, password,
    // tool and host name are optional.
    String sClientId = XMLUtil.getString( parent, CLIENT_ID_TAG, null );
    if( sClientId == null ) {
      throw new XMLException( "Incorrect CLIENT_ID_TAG value!" );
    }

    // -1 marks a missing or unparsable tag; an expiration actually stored as -1 is therefore
    // rejected as well.
    long lBorrowExipration = XMLUtil.getLong( parent, EXPIRATION_DATE_TAG, -1L );
    if( lBorrowExipration == -1 ) {
      throw new XMLException( "Incorrect EXPIRATION_DATE_TAG value!" );
    }

    String sLicToolId = XMLUtil.getString( parent, NAME_TAG, null );
    if( sLicToolId == null ) {
      throw new XMLException( "Incorrect NAME_TAG value!" );
    }

    // Older entries without a Tool tag reuse the Name value, so both ids of the tool info are
    // equal for them.
    String sToolId = XMLUtil.getString( parent, TOOL_TAG, sLicToolId );

    // A stored value of -1 cannot be told apart from a missing tag, so a major version of -1 is
    // rejected like an absent one.
    int majorVer = XMLUtil.getInt( parent, MAJOR_TAG, -1 );
    if( majorVer == -1 ) {
      throw new XMLException( "Incorrect MAJOR_TAG value!" );
    }

    int minorVer = XMLUtil.getInt( parent, MINOR_TAG, -1 );
    if( minorVer == -1 ) {
      throw new XMLException( "Incorrect MINOR_TAG value!" );
    }

    LicenseControllerInfo licToolInfo = new LicenseControllerInfo( sLicToolId, sToolId, majorVer, minorVer );

    Node featuresStatesNode = XMLUtil.findNodeByName2( parent, FEATURES_STATES_TAG );
    FeaturesStates fs = FeaturesStates.read( featuresStatesNode );
    if( fs == null ) {
      throw new XMLException( "Incorrect FEATURES_STATES_TAG value!" );
    }

    // A missing HostName leaves the descriptor null rather than failing; an unparsable URI is only
    // logged and also leaves it null, while a URI without a host fails the read.
    LicenseServerDescriptor descriptor = null;
    if( sServerURI != null ) {
      try {
        URI uri = new URI( sServerURI );
        // A relative or host-less URI parses without URISyntaxException, so the host is checked
        // here explicitly.
        if( uri.getHost() == null ) {
          throw new XMLException( "Incorrect HOST_NAME_TAG value!" );
        }

        IOidcService openIDConnectService = null;
        // Without a context no OpenID Connect service is looked up and the descriptor gets null.
        if( context != null) {
        openIDConnectService = ServiceUtil.getService( IOidcService.class, context );
        }
        // The license type comes from the features states, so they must be read before the
        // descriptor is built.
        descriptor = new LicenseServerDescriptor( uri, fs.getLicenseType(), openIDConnectService );
        descriptor.setUserName( sUser );
        descriptor.setPassword( sPass );
      } catch( URISyntaxException e ) {
        Logger.getLogger().error( e );
      }
    }

    BorrowedLicenseDescription bld = new BorrowedLicenseDescription( descriptor,
                                                                     sClientId,
                                                                     lBorrowExipration,
                                                                     fs,
                                                                     licToolInfo );
    return bld;
  }

  /**
   * Store the values from the fields of the <code>BorrowedLicenseDescription</code> object in the supplied node.
   * 
   * @param document
   *          The parent document object
   * @param parentNode
   *          The parent of the node to store the values.
   * @exception XMLException
   *              on error in proper structure of tree
   * @exception XMLWriteException
   *              on write error
   */
  public void store( Document document, Element parentNode ) throws XMLException, XMLWriteException {
    // The server part is optional, matching read, which accepts a missing HostName.
    if( _serverDescriptor != null ) {
      XMLUtil.setString( document, parentNode, HOST_NAME_TAG, _serverDescriptor.getServiceUri().toString() );
    }
    if( _serverDescriptor != null && _serverDescriptor.getUserName() != null ) {
      XMLUtil.setString( document, parentNode, USER_TAG, _serverDescriptor.getUserName() );
    }
    if( _serverDescriptor != null && _serverDescriptor.getPassword() != null ) {
      try {
        String sEncodedPass = CryptUtil.encryptPassword( _serverDescriptor.getPassword() );
        XMLUtil.setString( document, parentNode, PASS_TAG, sEncodedPass );
      } catch( UnsupportedEncodingException e ) {
        Logger.getLogger().warn( e );
      }
    }
    if( _sClientId != null ) {
      XMLUtil.setString( document, parentNode, CLIENT_ID_TAG, _sClientId );
    }
    // The expiration and tool fields are always written because read rejects entries without them;
    // a null tool info or features throws here.
    XMLUtil.setLong( document, parentNode, EXPIRATION_DATE_TAG, _lBorrowExpiration );
    // Name holds the tool info id and Tool holds its name, mirroring the constructor order used in
    // read.
    XMLUtil.setString( document, parentNode, NAME_TAG, this.getLicensedToolInfo().getId() );
    XMLUtil.setString( document, parentNode, TOOL_TAG, this.getLicensedToolInfo().getName() );
    XMLUtil.setInt( document, parentNode, MAJOR_TAG, this.getLicensedToolInfo().getMajorVersion() );
    XMLUtil.setInt( document, parentNode, MINOR_TAG, this.getLicensedToolInfo().getMinorVersion() );

    // Features are written into their own child element so read can find them by the
    // FeaturesStates tag.
    Element featuresStatesElement = document.createElement( FEATURES_STATES_TAG );
    _features.store( document, featuresStatesElement );
    parentNode.appendChild( featuresStatesElement );
  }

}
