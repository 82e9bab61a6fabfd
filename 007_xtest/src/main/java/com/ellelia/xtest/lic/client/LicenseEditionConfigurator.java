package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;
import com.ellelia.xtest.services.api.license.LicenseFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages license edition and its features.
 */
public class LicenseEditionConfigurator {
  private final LicenseDefinitionStorage _impl;
  private final LicenseDefinition _definition;
  private final IParasoftPreferenceStore _store;

  public LicenseEditionConfigurator(LicenseDefinitionStorage impl) {
    _impl = impl;
    _definition = impl.getDefinition();
    _store = impl.getDataStore();
  }

  public LicenseFeature[] getLicenseFeatures() {
    // A local license grants every defined feature, whatever edition is configured.
    if (_impl.getLicenseType().isLocal()) {
      // if local use all features
      return _definition.getAllFeatures();
    }
    // get features of the edition configured by user
    return getLicenseFeatures(_impl.getCurrentNetworkEditionKey());
  }

  /** Returns list of features configured by user as defining custom edition. */
  public LicenseFeature[] getCustomEditionFeatures() {
    final String sToolId = _definition.getControllerId();
    final List< LicenseFeature > features =
      LicenseUtils.getCustomEditionFeatures(_store, sToolId, _definition.getAllFeatures());
    return features.toArray(new LicenseFeature[features.size()]);
  }

  /** Returns name of the currently configured edition. */
  public String getEditionName() {
    // A local license, or a network license set to custom, always reports the custom edition name.
    if (_impl.getLicenseType().isNetwork()
      && !LicenseEdition.CUSTOM_EDITION.equals(_impl.getCurrentNetworkEditionKey())) {
      return getEditionName(getLicenseFeatures());
    } else {
      return Messages.CUSTOM_EDITION_NAME;
    }
  }

  /**
   * Returns display name of the edition whose features match the passed ones, or the custom edition name
   * if the set of features does not correspond to any of the defined editions.
   */
  public String getEditionName(LicenseFeature[] aFeatures) {
    String sName = Messages.CUSTOM_EDITION_NAME;

    LicenseEdition result = getEdition(aFeatures, _definition.getAllEditions());
    if (result != null) {
      sName = result.getDisplayName();
    }
    return sName;
  }

  /**
   * Returns the first edition whose feature multiset equals aFeatures, ignoring order, or null if
   * none matches.
   */
  public static LicenseEdition getEdition(LicenseFeature[] aFeatures, LicenseEdition[] aAllEditions) {
    LicenseEdition result = null;
    for (LicenseEdition aAllEdition : aAllEditions) {
      final LicenseFeature[] aEditionFeatures = aAllEdition.getEditionFeatures();
      if (checkFeaturesMatch(aEditionFeatures, aFeatures)) {
        result = aAllEdition;
        break;
      }
    }
    return result;
  }

  private LicenseFeature[] getLicenseFeatures(String sEditionKey) {
    final LicenseFeature mainFeature = _definition.getMainFeature();
    final LicenseFeature[] aAllFeatures = _definition.getAllFeatures();
    final LicenseEdition[] aAllEditions = _definition.getAllEditions();

    List< LicenseFeature > returnedFeatures = new ArrayList<LicenseFeature>(aAllFeatures.length);

    // Custom features are returned in the order of the full feature list, not in the order they
    // were stored.
    if (LicenseEdition.CUSTOM_EDITION.equals(sEditionKey)) {
      final List< LicenseFeature > customEditionsFeatures = Arrays.asList(getCustomEditionFeatures());
      // Return all features that are marked as belonging to custom edition
      for (LicenseFeature aAllFeature : aAllFeatures) {
        if (customEditionsFeatures.contains(aAllFeature)) {
          returnedFeatures.add(aAllFeature);
        }
      }
    } else {
      // Return features that belong to the edition from definition supplied by the controller
      if (aAllEditions.length != 0) {
        for (LicenseEdition aAllEdition : aAllEditions) {
          String sKey = aAllEdition.getKey();
          if (sKey.equals(sEditionKey)) {
            LicenseFeature[] aEditionFeatures = aAllEdition.getEditionFeatures();
            returnedFeatures.addAll(Arrays.asList(aEditionFeatures));
            break;
          }
        }
      } else {
        // default to all features if no editions are defined
        returnedFeatures.addAll(Arrays.asList(aAllFeatures));
      }
    }

    // make sure main feature is always in the set of features
    if (!returnedFeatures.contains(mainFeature)) {
      returnedFeatures.add(mainFeature);
    }

    return returnedFeatures.toArray(new LicenseFeature[returnedFeatures.size()]);
  }

  private static boolean checkFeaturesMatch(LicenseFeature[] aEditionFeatures, LicenseFeature[] aFeaturesToCheck) {
    // Equal length plus removing each checked element once makes duplicates count, e.g. [A,A] does
    // not match [A,B].
    if (aEditionFeatures.length != aFeaturesToCheck.length) {
      return false;
    }

    final List< LicenseFeature > editionFeaturesList = new ArrayList< LicenseFeature >(Arrays.asList(aEditionFeatures));
    for (LicenseFeature element : aFeaturesToCheck) {
      if (!editionFeaturesList.remove(element)) {
        return false;
      }
    }

    return editionFeaturesList.isEmpty();
  }
}
