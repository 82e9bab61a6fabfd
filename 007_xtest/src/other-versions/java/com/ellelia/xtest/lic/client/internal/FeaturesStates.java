/*
 * Holds the license status of each feature for one license session, along with the license type, a
 * borrowed flag and an optional main feature. Callers fill the insertion-ordered map through
 * setState or initialize. They then ask for one overall status, which uses the main feature's
 * status when it has an entry and otherwise folds every feature's status by a fixed precedence.
 * read and store turn the same state into XML child elements and back, keeping feature order and
 * marking the main feature. clone gives the copy its own map, so states set on one object do not
 * show up in the other.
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

public class FeaturesStates implements Cloneable {

  private LicenseType _licenseType = LicenseType.Local;
  /**
   * May stay null; then both overall-status methods always fall through to the combined status of
   * all features.
   */
  private LicenseFeature _mainFeature = null;
  private boolean _bBorrowed = false;
  /**
   * Declared as HashMap but always built as a LinkedHashMap, here and in clone, so getFeatures,
   * store and the status fold see features in insertion order.
   */
  private HashMap<LicenseFeature, LicenseStatus> _hFeaturesStates = null;

  public FeaturesStates(LicenseFeature mainFeature, LicenseType serverType, boolean bBorrowed) {
    _licenseType = serverType;
    _bBorrowed = bBorrowed;
    _mainFeature = mainFeature;
    _hFeaturesStates = new LinkedHashMap<LicenseFeature, LicenseStatus>();
  }

  /**
   * Setting a feature that is already present replaces its status but keeps its original position
   * in the iteration order.
   */
  public void setState(LicenseFeature aFeature, LicenseStatus status) {
    _hFeaturesStates.put(aFeature, status);
  }

  public LicenseStatus getState(LicenseFeature aFeature) {
    LicenseStatus featureState = _hFeaturesStates.get(aFeature);
    // A missing feature, or one stored with a null status, reads as NOT_FOUND_IN_HASHTABLE, so
    // this never returns null.
    if (featureState == null) {
      return LicenseStatus.NOT_FOUND_IN_HASHTABLE;
    }
    return featureState;
  }

  public LicenseFeature[] getFeatures() {
    Set<LicenseFeature> features = _hFeaturesStates.keySet();
    return features.toArray(new LicenseFeature[features.size()]);
  }

  public LicenseType getLicenseType() {
    return _licenseType;
  }

  public boolean isBorrowed() {
    return _bBorrowed;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Only the map needs replacing with a fresh copy; without it the clone and the original would
    // share one map and setState on either would change both.
    final FeaturesStates states = (FeaturesStates)super.clone();
    states._licenseType = _licenseType;
    states._bBorrowed = _bBorrowed;
    states._mainFeature = _mainFeature;
    states._hFeaturesStates = new LinkedHashMap<LicenseFeature, LicenseStatus>(_hFeaturesStates);
    return states;
  }

  public void clear() {
    _hFeaturesStates.clear();
  }

  /**
   * Keeps the same features in the same order but resets each to NOT_ACTIVE; the keys are copied
   * out first because initialize clears the map that keySet views.
   */
  public void clearToReleasedState() {
    List<LicenseFeature> features = new ArrayList<LicenseFeature>();
    features.addAll( _hFeaturesStates.keySet() );
    initialize( features.toArray(new LicenseFeature[features.size()]) );
  }

  public void initialize(LicenseFeature[] aFeatures) {
    // Features from an earlier call that are not in aFeatures are dropped.
    clear();
    for (LicenseFeature aFeature : aFeatures) {
      setState(aFeature, LicenseStatus.NOT_ACTIVE);
    }
  }

  /**
   * Returns the status of the main feature if it has been accessed. Otherwise returns
   * the combined status of all features, where NO_MORE_TOKENS, then OK, then NO_LICENSE
   * take precedence over the other statuses.
   */
  public LicenseStatus getOverallLicenseStatus() {
    return internalGetOverallLicenseStatus(false);
  }

  /**
   * Same as getOverallLicenseStatus(), except that an OK status of the main feature is
   * ignored and the combined status of all features is returned instead.
   */
  public LicenseStatus getWaitForTokensLicenseStatus() {
    return internalGetOverallLicenseStatus(true);
  }

  /**
   * With the flag false, any recorded main-feature status wins. With it true, an OK main status
   * falls through to the fold: for example, main OK plus another feature at NO_MORE_TOKENS gives
   * NO_MORE_TOKENS here, but OK from getOverallLicenseStatus.
   */
  private LicenseStatus internalGetOverallLicenseStatus(boolean ignoreMainFeatureStatusIfOK) {
    final LicenseStatus mainFeatureStatus = getMainFeatureStatus();
    if (mainFeatureStatus != null && (!ignoreMainFeatureStatusIfOK || LicenseStatus.OK != mainFeatureStatus)) {
      return mainFeatureStatus;
    }
    return getAllFeaturesStatus();
  }

  /**
   * Returns null only when there is no main feature or it has no entry. A key present with a null
   * value yields NOT_FOUND_IN_HASHTABLE, so the caller stops at the main feature in that case.
   */
  private LicenseStatus getMainFeatureStatus() {
    if (_mainFeature != null && _hFeaturesStates.containsKey(_mainFeature)) {
      LicenseStatus featureStatus = _hFeaturesStates.get(_mainFeature);
      featureStatus = (featureStatus != null) ? featureStatus : LicenseStatus.NOT_FOUND_IN_HASHTABLE;
      Logger.getLogger().debug(_mainFeature.getDisplayName() + " STATUS: " + featureStatus.getMessage());
      return featureStatus;
    }
    return null;
  }

  private LicenseStatus getAllFeaturesStatus() {
    boolean hasNoMoreTokens = false;
    boolean hasOK = false;
    boolean hasNoLicense = false;
    // Stays NOT_FOUND_IN_HASHTABLE for an empty map, or in local mode when every feature is
    // NO_FEATURE.
    LicenseStatus result = LicenseStatus.NOT_FOUND_IN_HASHTABLE;

    Iterator<Map.Entry<LicenseFeature, LicenseStatus>> featuresIterator = _hFeaturesStates.entrySet().iterator();
    while (featuresIterator.hasNext()) {
      final Map.Entry<LicenseFeature, LicenseStatus> entry = featuresIterator.next();
      LicenseStatus featureStatus = entry.getValue();
      featureStatus = (featureStatus != null) ? featureStatus : LicenseStatus.NOT_FOUND_IN_HASHTABLE;
      if (featureStatus == LicenseStatus.NO_MORE_TOKENS) {
        hasNoMoreTokens = true;
      } else if (featureStatus == LicenseStatus.OK) {
        hasOK = true;
      } else if (featureStatus == LicenseStatus.NO_LICENSE) {
        hasNoLicense = true;
      }
      if (featureStatus == LicenseStatus.NO_FEATURE && _licenseType.isLocal()) {
        //in local mode this status isn't significantly we need to get other statuses of the features
        continue;
      }
      // result ends as the last counted status in insertion order and is used only when no feature
      // had one of the three ranked statuses. For example, [NOT_ACTIVE, NO_FEATURE] gives
      // NOT_ACTIVE in local mode but NO_FEATURE otherwise.
      result = featureStatus;
    }
    // Ranking does not depend on order: one OK feature and one NO_MORE_TOKENS feature give
    // NO_MORE_TOKENS whichever comes first.
    if (hasNoMoreTokens) {
      return LicenseStatus.NO_MORE_TOKENS;
    } else if (hasOK) {
      return LicenseStatus.OK;
    } else if (hasNoLicense) {
      return LicenseStatus.NO_LICENSE;
    }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof FeaturesStates)) {
      return false;
    }
    FeaturesStates states = (FeaturesStates)obj;
    if (_licenseType != states._licenseType) {
      return false;
    }
    if (_bBorrowed != states._bBorrowed) {
      return false;
    }
    if (!Objects.equals(_mainFeature, states._mainFeature)) {
      return false;
    }


    // Map equality ignores entry order, so two objects holding the same states added in different
    // orders are equal.
    if (_hFeaturesStates.equals(states._hFeaturesStates) == false) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // The borrowed flag is left out, which still gives equal objects equal hashes.
    return Objects.hash(_hFeaturesStates, _mainFeature, _licenseType);
  }

  // ------------------------------------------------------
  // ---------------- SAVE AND LOAD STATES ----------------
  // ------------------------------------------------------

  public static final String LICENSE_TYPE_TAG = "LicenseType";
  public static final String IS_BORROWED_TAG = "IsBorrowed";
  /**
   * One STATES_TAG element wraps one STATE_TAG element per feature; the other tags are values
   * written and read through XMLUtil under the parent node or under each state element.
   */
  public static final String STATES_TAG = "States";
  public static final String STATE_TAG = "State";
  public static final String FEATURE_NAME_TAG = "FeatureName";
  public static final String FEATURE_DISPLAY_NAME_TAG = "FeatureDisplayName";
  public static final String IS_MAIN_FEATURE_TAG = "IsMainFeature";
  public static final String STATUS_CODE_TAG = "Code";

  /**
   * Uses isIDELicense false, so a stored borrowed flag that is false or absent is rejected.
   */
  public static FeaturesStates read(Node parent) throws XMLException {
    return read(parent, false);
  }

  /**
   * Returns null for a null node. Throws XMLException when the license type is absent (read as
   * -1), when the borrowed flag is false or absent for a non-IDE license, or when any state lacks
   * a name or display name.
   */
  public static FeaturesStates read(Node parent, boolean isIDELicense) throws XMLException {
    if (parent == null) {
      return null;
    }

    int iLicenseType = XMLUtil.getInt(parent, LICENSE_TYPE_TAG, -1);
    if (iLicenseType == -1) {
      throw new XMLException("Incorrect LICENSE_TYPE_TAG value!");
    }
    LicenseType licenseType = LicenseType.fromInt(iLicenseType);

    boolean isBorrowed = XMLUtil.getBoolean(parent, IS_BORROWED_TAG, false);
    if (isBorrowed == false && !isIDELicense) {
      throw new XMLException("Incorrect IS_BORROWED_TAG value!");
    }

    Map<LicenseFeature, LicenseStatus> statuses = new LinkedHashMap<LicenseFeature, LicenseStatus>();
    LicenseFeature mainFeature = null;

    Node statesNode = XMLUtil.findNodeByName2(parent, STATES_TAG);
    if (statesNode != null) {

      List<Node> stateNodeList = XMLUtil.findListNodesByName2(statesNode, STATE_TAG);

      String sName = null;
      String sDisplayName = null;
      Node state = null;

      for (Iterator<Node> it = stateNodeList.iterator(); it.hasNext();) {
        state = it.next();

        sName = XMLUtil.getString(state, FEATURE_NAME_TAG, null);
        if (sName == null) {
          throw new XMLException("Incorrect FEATURE_NAME_TAG value!");
        }

        sDisplayName = XMLUtil.getString(state, FEATURE_DISPLAY_NAME_TAG, null);
        if (sDisplayName == null) {
          throw new XMLException("Incorrect FEATURE_DISPLAY_NAME_TAG value!");
        }

        // An absent code is passed on as -1; how that maps to a status is left to
        // parseLicenseServerStatus.
        int iCode = XMLUtil.getInt(state, STATUS_CODE_TAG, -1);

        LicenseStatus status = LicenseStatus.parseLicenseServerStatus(iCode);

        LicenseFeature lf = new LicenseFeature(sName, sDisplayName);

        // If several states are marked as main, the last one read becomes the main feature.
        if (XMLUtil.getBoolean(state, IS_MAIN_FEATURE_TAG, false) == true) {
          mainFeature = lf;
        }

        statuses.put(lf, status);

      } // foreach state
    }

    // The object is built only after the loop because the main feature is known only once every
    // state has been read.
    FeaturesStates featuresStates = new FeaturesStates(mainFeature, licenseType, isBorrowed);
    for(Map.Entry<LicenseFeature, LicenseStatus> status : statuses.entrySet()) {
      featuresStates.setState(status.getKey(), status.getValue());
    }
    return featuresStates;
  }

  /**
   * Writes the tags that read expects: the type as its int value, the borrowed flag, then a States
   * element with one State per feature in insertion order. Only the main feature's state gets
   * IsMainFeature set to true; read treats its absence as false.
   */
  public void store(Document document, Element parentNode) throws XMLException, XMLWriteException {
    XMLUtil.setInt(document, parentNode, LICENSE_TYPE_TAG, _licenseType.getValue());
    XMLUtil.setBoolean(document, parentNode, IS_BORROWED_TAG, _bBorrowed);

    Element statesElement = document.createElement(STATES_TAG);
    parentNode.appendChild(statesElement);

    String sName = null;
    String sDisplayName = null;
    LicenseStatus status = null;
    LicenseFeature[] aLF = getFeatures();

    if (aLF == null) {
      return;
    }

    Element stateElement = null;

    for (LicenseFeature feature : aLF) {
      if (feature == null) {
        continue;
      }

      sName = feature.getName();
      sDisplayName = feature.getDisplayName();
      status = getState(feature);
      // Converts the status to the server code that read later hands to parseLicenseServerStatus.
      int iCode = LicenseStatus.getLicenseServerCodeForStatus(status);

      stateElement = document.createElement(STATE_TAG);
      XMLUtil.setString(document, stateElement, FEATURE_NAME_TAG, sName);
      XMLUtil.setString(document, stateElement, FEATURE_DISPLAY_NAME_TAG, sDisplayName);

      if (feature.equals(_mainFeature)) {
        XMLUtil.setBoolean(document, stateElement, IS_MAIN_FEATURE_TAG, Boolean.TRUE);
      }

      XMLUtil.setInt(document, stateElement, STATUS_CODE_TAG, iCode);

      statesElement.appendChild(stateElement);
    }
  }
}
