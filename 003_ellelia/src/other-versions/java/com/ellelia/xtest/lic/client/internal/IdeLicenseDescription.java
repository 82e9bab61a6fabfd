/*
 * Holds one IDE license grant for a client: client id, expiration time in milliseconds, feature
 * states, licensed tool info and machine id. The static read method builds an instance from the
 * child elements of an XML node and throws XMLException when any required value is missing. The
 * store method writes the same elements back, plus the host name, under a given element. The
 * expiration that store writes is a fresh ten-minute window, not the held value, and store writes
 * no Tool element.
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
  
  private static final String HOST_NAME_TAG = "HostName";
  private static final String CLIENT_ID_TAG = "ClientId";
  private static final String EXPIRATION_DATE_TAG = "ExpirationDate";
  private static final String NAME_TAG = "Name";//Also used to store id of tool.
  private static final String MACHINE_ID_TAG = "MachineId";
  private static final String TOOL_TAG = "Tool";
  private static final String MAJOR_TAG = "Major";
  private static final String MINOR_TAG = "Minor";
  private static final String FEATURES_STATES_TAG = "FeaturesStates";
  
  /**
   * Ten minutes, or 600,000 ms, added to the current time by store to stamp each written token.
   */
  private static final long LIC_EXPIRE_TIME = 10*60*1000;// 10 minutes
  
  public IdeLicenseDescription(final String sClientId, final long lExpiration, 
                               final FeaturesStates features, final LicenseControllerInfo licToolInfo, 
                               final int machineId){
    _sClientId = sClientId;
    _lExpiration = lExpiration;
    _features = features;
    _licToolInfo = licToolInfo;
    _machineId = machineId;
  }
  
  /**
   * Gives true only while the expiration is strictly later than now, so an expiration equal to the
   * current millisecond already counts as invalid.
   */
  public boolean isValid() {
    long lRemainingTime = _lExpiration - System.currentTimeMillis();
    if (lRemainingTime > 0)
      return true;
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
  
  /**
   * Returns null for a null node. Each required number uses -1 as its "missing" sentinel, so a
   * stored value of exactly -1 is rejected the same way as an absent element.
   */
  public static IdeLicenseDescription read(final Node parent) throws XMLException{
    if (parent == null)
      return null;
    
    // read Client Id
    String sClientId = XMLUtil.getString(parent, CLIENT_ID_TAG, null);
    if (sClientId == null)
      throw new XMLException("Incorrect CLIENT_ID_TAG value!");

    // read Expiration date
    long lExpiration = XMLUtil.getLong(parent, EXPIRATION_DATE_TAG, -1);
    if (lExpiration == -1 )
      throw new XMLException("Incorrect EXPIRATION_DATE_TAG value!");
    
    // read name
    String sLicToolId = XMLUtil.getString(parent, NAME_TAG, null);
    if (sLicToolId == null)
      throw new XMLException("Incorrect NAME_TAG value!");
    
    // Tool is optional and falls back to the Name value. Because store never writes Tool, a
    // stored-then-read description always has a tool id equal to its name.
    String sToolId = XMLUtil.getString(parent, TOOL_TAG, sLicToolId);
        
    // major version
    int majorVer = XMLUtil.getInt(parent, MAJOR_TAG, -1);
    if (majorVer == -1)
      throw new XMLException("Incorrect MAJOR_TAG value!");

    // minor version
    int minorVer = XMLUtil.getInt(parent, MINOR_TAG, -1);
    if (minorVer == -1)
      throw new XMLException("Incorrect MINOR_TAG value!");

    // machine id
    int machineId = XMLUtil.getInt(parent, MACHINE_ID_TAG, -1);
    if (machineId == -1)
      throw new XMLException("Incorrect MACHINE_ID value!");
    
    LicenseControllerInfo licInfo = new LicenseControllerInfo(sLicToolId, sToolId, majorVer, minorVer);

    Node featuresStatesNode = XMLUtil.findNodeByName2( parent, FEATURES_STATES_TAG );
    // A null result from FeaturesStates.read is treated as malformed input, so every description
    // returned by read carries non-null feature states.
    FeaturesStates featuresStates = FeaturesStates.read(featuresStatesNode, true);
    
    if (featuresStates == null)
      throw new XMLException("Incorrect FEATURES_STATES_TAG value!");
    return new IdeLicenseDescription(sClientId, lExpiration, featuresStates, licInfo, machineId);
  }
  
  public void store(final Document document, final Element parentNode) throws XMLException, XMLWriteException {
    
    // The host name is written only when it can be found. read never reads it back.
    String sHostName = SystemInfoUtil.getHostName();
    if (sHostName != null) {
    Logger.getLogger().debug( "PARASOFT_DEBUG: storing hostname: " + sHostName );

    // getBytes uses the platform default charset, so the logged byte values can differ between
    // machines for a non-ASCII host name.
    byte[] hostNameAsBytes = sHostName.getBytes();
    StringBuffer buffer = new StringBuffer();
    for (byte b : hostNameAsBytes) {
      buffer.append(b).append(" ");
    }

    Logger.getLogger().debug( "PARASOFT_DEBUG: storing hostname (as bytes): " + buffer.toString() );
    XMLUtil.setString(document, parentNode, HOST_NAME_TAG, sHostName);
    }

    XMLUtil.setString(document, parentNode, CLIENT_ID_TAG, _sClientId);
    // Writes the current time plus ten minutes, ignoring _lExpiration. For example, at 1,000,000
    // ms the stored expiration is 1,600,000 ms, which falls inside the 20-minute window that
    // IdeLicenseManager.verify accepts.
    XMLUtil.setLong(document, parentNode, EXPIRATION_DATE_TAG, System.currentTimeMillis() + LIC_EXPIRE_TIME);
    XMLUtil.setString(document, parentNode, NAME_TAG, _licToolInfo.getId());
    XMLUtil.setInt(document, parentNode, MAJOR_TAG, _licToolInfo.getMajorVersion());
    XMLUtil.setInt(document, parentNode, MINOR_TAG, _licToolInfo.getMinorVersion());
    XMLUtil.setInt(document, parentNode, MACHINE_ID_TAG, _machineId);
    
    // Feature states go into their own child element, which read locates by the same tag name.
    Element featuresStatesElement = document.createElement( FEATURES_STATES_TAG );
    _features.store( document, featuresStatesElement );
    parentNode.appendChild( featuresStatesElement );
  }
  
}
