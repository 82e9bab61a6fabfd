/*
 * Checks that the Change-Based-Testing and Command-Line-Execution features are enabled, using the
 * license service looked up from the stored service context on each call. When a feature is
 * missing, checkLicense activates a license only if the service offers exactly one definition
 * provider, then checks both features again.
 */
package com.ellelia.jtest.osgi.license.wrapper.client;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple license client to handle verification of licenses in java-only
 * environment.
 */
class LicenseClient implements ILicenseClient {
	private final IParasoftServiceContext _context;

	private static final Logger _LOGGER = LoggerFactory.getLogger(LicenseClient.class);

	/**
	 * Constructor from services context.
	 * 
	 * @param context
	 *            {@link IParasoftServiceContext services context}
	 */
	LicenseClient(IParasoftServiceContext context) {
		_context = context;
	}

	public IParasoftServiceContext getContext() {
		return _context;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean checkLicense() throws ServiceAccessException {

		// The service is looked up on every call rather than cached; a null result raises
		// ServiceAccessException instead of returning false.
		ILicenseService service = getLicenseService();
		if (service == null) {
			_LOGGER.warn("Failed to access the license service.");
			throw new ServiceAccessException(ILicenseService.class);
		}

		_LOGGER.debug("Successfully accessed the license service.");

		if (hasRequiredFeatures(service)) {
			return true;
		}

		ILicenseDefinitionProvider[] providers = service.getDefinitionProviders();

		if (providers == null) {
			_LOGGER
					.warn("Unable to activate CBT feature. No license providers available.");
			return false;
		}

		// An empty array or one with several providers skips activation, logs a warning and
		// returns false, since no single controller id can be chosen.
		if (providers.length == 1) {
			String controllerId = providers[0].getLicenseDefinition().getControllerId();
			_LOGGER.debug("Activating license for license type: " + controllerId);
			service.activateLicense(controllerId);
			// Activation alone does not count as success; the result is what both features report
			// after it.
			return hasRequiredFeatures(service);
		}

		_LOGGER.warn("Unable to activate CBT feature. Current providers: "
				+ Arrays.asList(providers));

		return false;
	}

	private ILicenseService getLicenseService() {
		return ServiceUtil.getLicenseService(_context);
	}

	private static boolean hasRequiredFeatures(ILicenseService service) {
		return service.isEnabled("Change-Based-Testing")
				&& service.isEnabled("Command-Line-Execution");
	}
}
