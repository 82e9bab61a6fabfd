package com.ellelia.xtest.services.api.license;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;
import com.ellelia.xtest.services.api.ITrustedService;

/**
 * Service that handles license usage.
 */
public interface ILicenseService extends ITrustedService {

  /**
   * Number of licensed units for a type that is limitless.
   */
  int NO_LIMIT = -1;

  /**
   * Queries if the feature is enabled.
   * 
   * @param sFeature name
   * @return true if the license is obtained, false otherwise
   */
  boolean isEnabled( String sFeature );

  /**
   * Queries if the feature is enabled for specified controller.
   * If null, checks the feature for whole product.
   * 
   * @param sFeature name
   * @param controllerId controller id
   * @return true if the license is obtained, false otherwise
   */
  boolean isEnabled( String sFeature, String controllerId );

  /**
   * Activates the license for the given key. This method can be used to extend license information.
   * <p>
   * Should be used only in case of tool license.
   * </p>
   * 
   * @param sFeature name
   */
  void activateLicense( String sFeature );

  /**
   * Tracks the usage of license.
   * 
   * @param event usage event
   */
  void notifyUsage( LicenseUsageEvent event );

  /**
   * Returns the maximum number of units that can be used for given feature simultaneously.
   * 
   * @param licenseFeatureName name
   * @return limit
   */
  int getLimit( String licenseFeatureName );

  /**
   * Returns the Configuration entry describing the current license.
   * 
   * @param controllerId the tool being asked for.
   * @return entry or <code>null</code> if no information is available.
   */
  ILicenseInfo getCurrentLicense( String controllerId );

  /**
   * Returns all the license definition providers
   * 
   * @return {ILicenseDefinitionProvider[]}
   */
  ILicenseDefinitionProvider[] getDefinitionProviders();

  /**
   * Adds a listener for some of the operations.
   * 
   * @param listener - the listener
   */
  void addListener( ILicenseListener listener );

  /**
   * Removes a listener for some of the operations.
   * 
   * @param listener - the listener
   */
  void removeListener( ILicenseListener listener );

  /**
   * Generate license for Parasoft product that can be used with other clients.
   * 
   * @param controllerId
   */
  String generateIdeLicense( String controllerId );

  /**
   * Releases the license for the given feature.
   *
   * @param featureName The name of the feature to release.
   */
  void releaseLicense( String featureName );

  /**
   * Factory for implementations of {@code ILicenseService}.
   */
  interface Factory extends IParasoftServiceFactory<ILicenseService, IParasoftServiceContext> {
  }

  /**
   * Represents usage event of the license.
   */
  enum LicenseUsageEvent {
    /** Called to inform license manager that license is no longer needed. Some specific actions may be
     * performed, like for example checking license validation with timeout option. */
    POSTPONE,
    /** Called to inform license manager that license is no longer needed at least for several minutes. */
    POSTPONE_LONG,
    /** Called to inform license manager that license is in used. */
    SUSPEND,
    /** Called to inform license manager that license is no longer released. */
    RESTORE;
  }

}
