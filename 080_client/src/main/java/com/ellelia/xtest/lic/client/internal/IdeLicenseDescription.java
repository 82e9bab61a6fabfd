/*
 * Describes a license held by a client: a client id, an expiration time in epoch milliseconds, the
 * feature states, the licensed tool's information and a machine id, all fixed at construction.
 * read rebuilds one from an XML element and checks that every required tag is present. store
 * writes it back with a fresh expiration ten minutes from the moment of writing. A description
 * that is stored and read back therefore expires relative to the time it was stored, not at its
 * original expiration.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.common.xml.XMLWriteException;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IdeLicenseDescription {

  private final String _sClientId;
  private final long _lExpiration;
  private final FeaturesStates _features;
  private final LicenseControllerInfo _licToolInfo;
  private final int _machineId;
  
  private final static String HOST_NAME_TAG = "HostName";
  private final static String CLIENT_ID_TAG = "ClientId";
  private final static String EXPIRATION_DATE_TAG = "ExpirationDate";
  private final static String NAME_TAG = "Name";
  private final static String MACHINE_ID_TAG = "MachineId";
  private final static String TOOL_TAG = "Tool";
  private final static String MAJOR_TAG = "Major";
  private final static String MINOR_TAG = "Minor";
  private final static String FEATURES_STATES_TAG = "FeaturesStates";
  private final static long LIC_EXPIRE_TIME = 600000L;
  
  public IdeLicenseDescription( final String sClientId, final long lExpiration, final FeaturesStates features, final LicenseControllerInfo licToolInfo, final int machineId ) {
    _sClientId = sClientId;
    _lExpiration = lExpiration;
    _features = features;
    _licToolInfo = licToolInfo;
    _machineId = machineId;
  }

   public boolean isValid() {
      // Valid only while the expiration lies strictly in the future; at the exact expiration
      // millisecond it is already invalid.
      final long lEstimated = _lExpiration - System.currentTimeMillis();
      if(lEstimated > 0) return true;
      return false;
    }
  public long getExpiration() {
    return _lExpiration;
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

  public int getMachineId() {
    return _machineId;
  }

  public static IdeLicenseDescription read( final Node parent ) throws XMLException {
    if( parent == null ) return null;
    // Each required tag is read with a sentinel default (null or -1) and rejected when the
    // sentinel comes back. A stored value of -1 for expiration, major, minor or machine id is
    // therefore rejected just like a missing tag.
    final String sClientId = XMLUtil.getString( parent, CLIENT_ID_TAG, null );
    if( sClientId == null ) {
      throw new XMLException( "Incorrect CLIENT_ID_TAG value!" );
    }
    final long lExipration = XMLUtil.getLong( parent, EXPIRATION_DATE_TAG, -1 );
    if( lExipration == -1 ) {
      throw new XMLException( "Incorrect EXPIRATION_DATE_TAG value!" );
    }
    // note: NAME_TAG is tool Id used by license 
    final String sLicToolId = XMLUtil.getString( parent, NAME_TAG, null );
    if( sLicToolId == null ) {
      throw new XMLException( "Incorrect NAME_TAG value!" );
    }
    // note: TOOL_TAG is a tool Id, defaults to the license tool Id
    final String sToolId = XMLUtil.getString( parent, TOOL_TAG, sLicToolId );
    
    final int iMajor = XMLUtil.getInt( parent, MAJOR_TAG, -1 );
    if( iMajor == -1 ) {
      throw new XMLException( "Incorrect MAJOR_TAG value!" );
    }
    final int iMinor = XMLUtil.getInt( parent, MINOR_TAG, -1 );
    if( iMinor == -1 ) {
      throw new XMLException( "Incorrect MINOR_TAG value!" );
    }
    final int iMachineId = XMLUtil.getInt( parent, MACHINE_ID_TAG, -1 );
    if( iMachineId == -1 ) {
      throw new XMLException( "Incorrect MACHINE_ID value!" );
    }

    final LicenseControllerInfo pai = new LicenseControllerInfo( sLicToolId, sToolId, iMajor, iMinor );
    final Node featuresStatesNode = XMLUtil.findNodeByName2(parent,FEATURES_STATES_TAG);
    // Passing true lets the nested states load even when IsBorrowed is missing or false. A missing
    // FeaturesStates element makes that read return null, which is turned into an exception here.
    final FeaturesStates fs = FeaturesStates.read( featuresStatesNode, true );
    if(fs == null) {
      throw new XMLException( "Incorrect FEATURES_STATES_TAG value!");
    }      
    return new IdeLicenseDescription( sClientId, lExipration, fs, pai, iMachineId );
  }

  public void store( final Document document, final Element parentNode ) throws XMLException, XMLWriteException {
    String sHostName = SystemInfoUtil.getHostName();
    // HostName is written only when SystemInfoUtil returns one, and read ignores it.
    if(sHostName != null) {
      XMLUtil.setString( document, parentNode, HOST_NAME_TAG, sHostName );
    }
    XMLUtil.setString( document, parentNode, CLIENT_ID_TAG, _sClientId );
    long expirationDate = System.currentTimeMillis() + LIC_EXPIRE_TIME; //single ide license expires in 10 minutes
    XMLUtil.setLong( document, parentNode, EXPIRATION_DATE_TAG, expirationDate );
    XMLUtil.setString( document, parentNode, NAME_TAG, _licToolInfo.getId() );
    XMLUtil.setInt( document, parentNode, MAJOR_TAG, _licToolInfo.getMajorVersion() );
    XMLUtil.setInt( document, parentNode, MINOR_TAG, _licToolInfo.getMinorVersion() );
    XMLUtil.setInt( document, parentNode, MACHINE_ID_TAG, _machineId );
    final Element featuresStatesElement = document.createElement(FEATURES_STATES_TAG);
    // The features are written inside their own FeaturesStates element, which read finds by name
    // before handing it to FeaturesStates.read.
    _features.store( document, featuresStatesElement );
    parentNode.appendChild(featuresStatesElement);
  }
}
