package com.ellelia.xtest.cbt.license.impl;

import com.ellelia.xtest.cbt.license.osgi.LicenseClient;
import com.ellelia.xtest.cbt.license.osgi.ServiceAccessException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.Arrays;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Checks and, if possible, activates the CBT features through the license service resolved from
 * this client's context.
 */
class LicenseClientImpl implements LicenseClient {

  private final IParasoftServiceContext _context;
  private final Logger _logger;

  /**
   * Create an instance of this client for consuming the CBT feature client OSGi service.
   *
   * @param context        The object hosting all runtime configurations.
   * @param loggerFactory  The log facility logger factory.
   */
  LicenseClientImpl(final IParasoftServiceContext context, final ILoggerFactory loggerFactory) {

    _context = context;
    _logger = loggerFactory.getLogger(getClass().getName());
  }

  @Override
  public IParasoftServiceContext getContext() {
    return _context;
  }

  /**
   * Examine the available and activated CBT services.
   * In case CBT service is not available, ensures all conditions are met for its potential activation.
   *
   * @return A boolean stating whether minimum CBT requirements have been activated for use.
   *         The resulting value is controlled by certain CBT-related features' explicit activation
   *         in a license file and being provided by license service providers.
   * @throws ServiceAccessException When the license service cannot be accessed.
   */
  @Override
  public synchronized boolean checkLicense() throws ServiceAccessException {

    // The service is looked up again on every call instead of being cached.
    final ILicenseService service = getLicenseService();
    if (service == null) {
      _logger.warn("Failed to access the license service.");
      throw new ServiceAccessException(ILicenseService.class);
    }
    _logger.debug("Successfully accessed the license service.");

    // check if required CBT features are already activated
    if (hasRequiredFeatures(service)) {
      return true;
    }

    // otherwise, try activating the feature
    final ILicenseDefinitionProvider[] providers = service.getDefinitionProviders();
    // Activation is attempted only when exactly one provider exists, because with several of them
    // the right definition cannot be chosen. An empty array falls into the multi-provider branch
    // and also returns false.
    if (providers == null) {
      _logger.warn("Unable to activate CBT feature. No license providers available.");
      return false;
    } else if (providers.length == 1) {
      // if only one provider, activate the corresponding license definition
      final String controllerId = providers[0].getLicenseDefinition().getControllerId();
      _logger.debug("Activating license for license type: "+controllerId );
      // Activation is trusted only if the recheck below succeeds; the call's own outcome is not
      // inspected.
      service.activateLicense(controllerId);
      // check the license one more time to make sure that the license was properly activated
      return hasRequiredFeatures(service);
    } else {
      // if multiple providers, it is unknown which one to activate
      _logger.warn("Unable to activate CBT feature. Current providers: " + Arrays.asList(providers));
      return false;
    }
  }

  /**
   * @return a reference to an {@link ILicenseService} given the container's service context.
   */
  protected ILicenseService getLicenseService() {
    return ServiceUtil.getLicenseService(_context);
  }

  /**
   * Checks if the required features (Command-Line-Execution and Change-Based-Testing) have been activated.
   *
   * @param service Valid instance of the {@link ILicenseService}.
   * @return Whether all the required features are activated.
   */
  public static boolean hasRequiredFeatures( ILicenseService service ) {
    // Both features must be enabled; either one alone yields false.
    return service.isEnabled("Change-Based-Testing")
        && service.isEnabled("Command-Line-Execution");
  }

}
