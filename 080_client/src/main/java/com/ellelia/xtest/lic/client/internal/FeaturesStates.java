/*
 * Tracks a license status per feature, together with the license type, a borrowed flag and an
 * optional main feature, and reduces them to one overall status. Entries live in an
 * insertion-ordered map, so getFeatures, store and the all-features scan see features in the order
 * they were first added. The overall status comes from the main feature's status when one is set
 * and has an entry, and otherwise from all features folded by a fixed precedence. read and store
 * move the whole state to and from XML, and equals lets CheckLicenseTask tell whether a fresh
 * check changed anything.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.common.xml.XMLWriteException;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FeaturesStates {

  private LicenseType _licenseType;
  private LicenseFeature _mainFeature;
  private boolean _bBorrowed;
  
  /**
   * This is a LinkedHashMap behind a HashMap type, so putting a feature that is already present
   * replaces its status but keeps its original position.
   */
  private final HashMap<LicenseFeature, LicenseStatus> _hFeaturesStates;
  
  public final static String LICENSE_TYPE_TAG = "LicenseType";
  public final static String IS_BORROWED_TAG = "IsBorrowed";
  public final static String STATES_TAG = "States";
  public final static String STATE_TAG = "State";
  public final static String FEATURE_NAME_TAG = "FeatureName";
  public final static String FEATURE_DISPLAY_NAME_TAG = "FeatureDisplayName";
  public final static String IS_MAIN_FEATURE_TAG = "IsMainFeature";
  public final static String STATUS_CODE_TAG = "Code";
  
  public FeaturesStates( LicenseFeature mainFeature, LicenseType licenseType, boolean bBorrowed ) {
    _licenseType = licenseType;
    _bBorrowed = bBorrowed;
    _mainFeature = mainFeature;
    _hFeaturesStates = new LinkedHashMap<LicenseFeature, LicenseStatus>();
  }

  public void setState( LicenseFeature feature, LicenseStatus status ) {
    _hFeaturesStates.put( feature, status );
  }
  
  public LicenseStatus getState( LicenseFeature feature ) {
    LicenseStatus featureState = _hFeaturesStates.get( feature );
    // A feature that was never set, or was set to null, reads as NOT_FOUND_IN_HASHTABLE, so
    // callers never receive null.
    if(featureState == null) featureState = LicenseStatus.NOT_FOUND_IN_HASHTABLE;
    return featureState;
  }
  
  public LicenseFeature[] getFeatures() {
    Set<LicenseFeature> features = _hFeaturesStates.keySet();
    return features.toArray( new LicenseFeature[ features.size() ] );
  }
  
  public LicenseType getLicenseType() {
    return _licenseType;
  }
  
  public boolean isBorrowed() {
    return _bBorrowed;
  }
  
  /**
   * Replaces this object's whole state with that of fs. The map is cleared first, so no feature
   * that fs lacks survives; the feature and status objects are shared, not copied.
   */
  public void assign( final FeaturesStates fs ) {
    clear();
    _mainFeature = fs._mainFeature;
    _licenseType = fs._licenseType;
    _bBorrowed = fs._bBorrowed;
    fs._hFeaturesStates.forEach( (key, val) -> setState( key, val));
  }

  public void clear() {
    _hFeaturesStates.clear();
  }

  /**
   * Takes a snapshot of the current features before initialize clears the map. Every known feature
   * is kept, in its order, as NOT_ACTIVE, while the type, the borrowed flag and the main feature
   * stay unchanged.
   */
  public void clearToReleasedState() {
    // we would like to keep feature names in order to present them despite the fact state is not active
    List<LicenseFeature> features = new ArrayList<LicenseFeature>();
    features.addAll(_hFeaturesStates.keySet());
    initialize(features.toArray( new LicenseFeature[ features.size() ] ));
  }
  
  /**
   * Resets the map to exactly the given features, each NOT_ACTIVE; a feature listed twice keeps a
   * single entry.
   */
  public void initialize( final LicenseFeature[] aFeatures ) {
    clear();
    for( final LicenseFeature aFeature : aFeatures ) {
      setState( aFeature, LicenseStatus.NOT_ACTIVE );
    }
  }
  
  public LicenseStatus getOverallLicenseStatus() {
    return internalGetOverallLicenseStatus( false );
  }
  
  public LicenseStatus getWaitForTokensLicenseStatus() {
    return internalGetOverallLicenseStatus( true );
  }
  
  /**
   * Example: with the main feature OK and another feature NO_MORE_TOKENS, getOverallLicenseStatus
   * gives OK but getWaitForTokensLicenseStatus gives NO_MORE_TOKENS, because only the latter falls
   * through to the all-features scan when the main feature is OK.
   */
  private LicenseStatus internalGetOverallLicenseStatus( boolean ignoreMainFeatureStatusIfOK ) {
    LicenseStatus status;
    // First, check for Main Feature .
    status = getMainFeatureStatus();
    // A null status means that no main feature is set or that it has no entry; the result then
    // comes from all features.
    if (status == null || (ignoreMainFeatureStatusIfOK && (LicenseStatus.OK == status))) {
      // Check for All Features if required.
      status = getAllFeaturesStatus();
    }
    return status;
  }

  private LicenseStatus getMainFeatureStatus() {
    if( _mainFeature != null ) {
      // containsKey tells a missing entry apart from an entry holding null. A missing entry yields
      // null and the fallback, while a null entry yields NOT_FOUND_IN_HASHTABLE and ends the
      // decision.
      if (_hFeaturesStates.containsKey(_mainFeature)) {
        LicenseStatus featureStatus = _hFeaturesStates.get(_mainFeature);
        featureStatus = (featureStatus != null) ? featureStatus : LicenseStatus.NOT_FOUND_IN_HASHTABLE;
        Logger.getLogger().debug(_mainFeature.getDisplayName() + " STATUS: " + featureStatus.getMessage());
        return featureStatus;
      }
    }
    return null; // No Main Feature present.
  }

  /**
   * Precedence is NO_MORE_TOKENS, then OK, then NO_LICENSE, then the status of the last feature
   * scanned; an empty map gives NOT_FOUND_IN_HASHTABLE.
   */
  private LicenseStatus getAllFeaturesStatus() {
    boolean hasNoMoreTokens = false;
    boolean hasOK = false;
    boolean hasNoLicense = false;
    LicenseStatus result = LicenseStatus.NOT_FOUND_IN_HASHTABLE;

    for (Iterator<Map.Entry<LicenseFeature, LicenseStatus>> featuresIterator = _hFeaturesStates.entrySet().iterator(); featuresIterator.hasNext();) {
      Map.Entry<LicenseFeature, LicenseStatus> entry = featuresIterator.next();
      LicenseStatus featureStatus = entry.getValue();
      if (featureStatus == null)  { featureStatus = LicenseStatus.NOT_FOUND_IN_HASHTABLE; }
      // Remember NO_MORE_TOKENS, OK and NO_LICENSE statuses, otherwise just remember the last status.
      if (featureStatus == LicenseStatus.NO_MORE_TOKENS) {
          hasNoMoreTokens = true;
      }
      else {
          if (featureStatus == LicenseStatus.OK) {
              hasOK = true;
          }
          if (featureStatus == LicenseStatus.NO_LICENSE) {
              hasNoLicense = true;
          }
      }
      // For a local license type, NO_FEATURE never becomes the last status. NOT_ACTIVE followed by
      // NO_FEATURE gives NOT_ACTIVE, and if every feature is NO_FEATURE the result stays
      // NOT_FOUND_IN_HASHTABLE. The license type is consulted only for a NO_FEATURE entry.
      if( featureStatus == LicenseStatus.NO_FEATURE && _licenseType.isLocal() ) {
        continue; // Hide NO_FEATURE status for local license (them missing in ALL is the real result)
      }
      result = featureStatus;
    }
    // The flags override the last status whatever the order, so one NO_MORE_TOKENS anywhere beats
    // any number of OK entries.
    if (hasNoMoreTokens) {
        result = LicenseStatus.NO_MORE_TOKENS;
    }
    else {
        if (hasOK) {
            result = LicenseStatus.OK;
        }
        else if (hasNoLicense) {
            result = LicenseStatus.NO_LICENSE;
        }
    }
    return result;
  }

  @Override
  public boolean equals( final Object obj ) {
    if( this == obj ) return true;
    if( !(obj instanceof FeaturesStates)) return false;
    final FeaturesStates states = ( FeaturesStates )obj;
    if( _licenseType != states._licenseType ) return false;
    if( _bBorrowed != states._bBorrowed ) return false;
    if( !Objects.equals( _mainFeature, states._mainFeature ) ) return false;
    // Map equality ignores entry order, so the same features added in a different order still
    // count as equal.
    if( !_hFeaturesStates.equals( states._hFeaturesStates ) ) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The borrowed flag is left out of the hash, which stays consistent with equals because equal
    // objects share every hashed field.
    return Objects.hash( _hFeaturesStates, _mainFeature, _licenseType );
  }

  public static FeaturesStates read( final Node parent ) throws XMLException {
    return read( parent, false );
  }
  
  /**
   * isIDELicense relaxes only the borrowed check: the one-argument read rejects any element whose
   * IsBorrowed tag is missing or false.
   */
  public static FeaturesStates read( final Node parent, final boolean isIDELicense ) throws XMLException {
    if( parent == null ) return null;
    final int iLicenseType = XMLUtil.getInt( parent, LICENSE_TYPE_TAG, -1 );
    // -1 is the default for a missing tag, so a stored value of -1 is rejected the same way.
    if( iLicenseType == -1 ) {
      throw new XMLException( "Incorrect LICENSE_TYPE_TAG value!" );
    }
    final LicenseType licenseType = LicenseType.fromInt( iLicenseType );
    final boolean isBorrowed = XMLUtil.getBoolean( parent, IS_BORROWED_TAG, false ); 
    if( !isBorrowed && !isIDELicense ) {
      throw new XMLException( "Incorrect IS_BORROWED_TAG value!" );
    }
    // Statuses are collected first because the main feature is known only after every State has
    // been scanned; if several States are flagged, the last one becomes the main feature.
    final Map<LicenseFeature, LicenseStatus> statuses = new LinkedHashMap<LicenseFeature, LicenseStatus>();
    LicenseFeature mainFeature = null;
    final Node statesNode = XMLUtil.findNodeByName2(parent,STATES_TAG);
    // Without a States element, the result has no features and no main feature.
    if(statesNode != null) {
      final List<Node> stateNodeList = XMLUtil.findListNodesByName2( statesNode,STATE_TAG);
      for( final Node state : stateNodeList ) {
        final String sName = XMLUtil.getString( state, FEATURE_NAME_TAG, null );
        if( sName == null ) {
          throw new XMLException( "Incorrect FEATURE_NAME_TAG value!" );
        }
        final String sDisplayName = XMLUtil.getString( state, FEATURE_DISPLAY_NAME_TAG, null );
        if( sDisplayName == null ) {
          throw new XMLException( "Incorrect FEATURE_DISPLAY_NAME_TAG value!" );
        }
        final int iCode = XMLUtil.getInt( state, STATUS_CODE_TAG, -1 );
        final LicenseStatus status = LicenseStatus.parseLicenseServerStatus( iCode );
        final LicenseFeature lf = new LicenseFeature( sName, sDisplayName );
        if( XMLUtil.getBoolean( state, IS_MAIN_FEATURE_TAG, false ) ) {
          mainFeature = lf;
        }
        // A later State with an equal feature overwrites the status but keeps the first position.
        statuses.put( lf, status );
      }
    }
    final FeaturesStates featuresStates = new FeaturesStates( mainFeature, licenseType, isBorrowed );
    for( final Map.Entry<LicenseFeature, LicenseStatus> status : statuses.entrySet() ) {
      featuresStates.setState( status.getKey(), status.getValue() );
    }
    return featuresStates;
  }

  public void store( final Document document, final Element parentNode ) throws XMLException, XMLWriteException {
    XMLUtil.setInt( document, parentNode, LICENSE_TYPE_TAG, _licenseType.getValue() );
    XMLUtil.setBoolean( document, parentNode, IS_BORROWED_TAG, _bBorrowed );

    // The States element is appended even when there are no features, and read accepts such an
    // empty element.
    final Element statesElement = document.createElement(STATES_TAG);
    parentNode.appendChild(statesElement);

    final LicenseFeature[] aLF = getFeatures();
    if(aLF == null) return;
    for( final LicenseFeature feature : aLF ) {
      if(feature != null) {
        final String sName = feature.getName();
        final String sDisplayName = feature.getDisplayName();
        final LicenseStatus status = getState(feature);
        final int iCode = LicenseStatus.getLicenseServerCodeForStatus(status);
          final Element stateElement = document.createElement(STATE_TAG);
          XMLUtil.setString( document, stateElement, FEATURE_NAME_TAG, sName );
          XMLUtil.setString( document, stateElement, FEATURE_DISPLAY_NAME_TAG, sDisplayName );
          // The main-feature flag is written only when it is true, and read treats its absence as
          // false; null features are skipped entirely.
          if(feature.equals(_mainFeature)) {
            XMLUtil.setBoolean( document, stateElement, IS_MAIN_FEATURE_TAG, Boolean.TRUE );
          }
          XMLUtil.setInt( document, stateElement, STATUS_CODE_TAG, iCode);
          statesElement.appendChild(stateElement);
      }
    }
  }
}
