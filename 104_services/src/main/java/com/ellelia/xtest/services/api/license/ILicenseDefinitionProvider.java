package com.ellelia.xtest.services.api.license;

import com.ellelia.xtest.services.api.ITrustedService;

import java.util.List;

/**
 * Provider of the license definition and of the features required by feature bundles.
 */
public interface ILicenseDefinitionProvider extends ITrustedService {

  /**
   * Definition this provider contributes; its feature list always starts with the main feature, as
   * built by LicenseDefinition.
   */
  LicenseDefinition getLicenseDefinition();

  /**
   * @param sFeatureBundleName - the feature bundle/group name or {@link LicenseFeature} name. It is similar
   *          to a 'license feature name' in legacy server api licensing model.
   * @return {@link RequiredFeatures} object
   */
  RequiredFeatures getRequiredFeatures( String sFeatureBundleName );

  /**
   * @param limitKey
   * @return List of {@link RequiredFeatures} that could be satisfied by part of its {@link LicenseFeature}s.
   */
  List<RequiredFeatures> getRequiredFeaturesForLimit( String limitKey );
}
