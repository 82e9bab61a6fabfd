package com.ellelia.xtest.services.api.license;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;
import com.ellelia.xtest.services.api.ITrustedService;

/**
 * Trusted service, so InternalServicesProvider.verify hands it out only after ServiceInfo.analyze
 * accepts it; if that check fails, callers receive null.
 */
public interface ILicenseService extends ITrustedService {

	/**
	 * Returned by getLimit when a feature has no cap; callers must test for it before comparing
	 * the limit against counts.
	 */
	public final static int NO_LIMIT = -1;

	/**
	 * Check if the given <code>sFeature</code> is enabled. In combination with
	 * <code>sSubFeatureProperty</code> also checking sub features.
	 * 
	 * @param sFeature
	 *            The requested feature. Check ILicenseModel for available
	 *            values.
	 * @param sSubFeatureProperty
	 *            An optional qualifying property.
	 * @return <code>true</code> if the <code>sFeature</code> is active. In
	 *         combination with <code>sSubFeatureProperty</code> also checking
	 *         sub features.
	 */
	public abstract boolean isEnabled(String sFeature, String sSubFeatureProperty);

	/**
	 * Check if the given <code>sFeature</code> is enabled.
	 * 
	 * @param sFeature
	 *            The requested feature. Check ILicenseModel for available
	 *            values.
	 * @return <code>true</code> if the <code>sFeature</code> is active.
	 */
	public abstract boolean isEnabled(String sFeature);

	/**
	 * Allows to activate license data from an external source. Provider should
	 * call current service instance.
	 * 
	 * @param sLicenseData
	 *            Xml License Data.
	 */
	public abstract void activateLicense(String sLicenseData);

	/**
	 * The limit for the given <code>sFeature</code>.
	 * 
	 * @param sFeature
	 *            The requested feature. Check ILicenseModel for available
	 *            values.
	 * @return Limit value for the <code>sFeature</code>.
	 */
	public abstract int getLimit(String sFeature);

	/**
	 * Returns identification of current license.
	 * 
	 * @param sFeature
	 *            The requested feature. Check ILicenseModel for available
	 *            values.
	 * @return Id of current license or <code>null</code>.
	 */
	public abstract ILicenseInfo getCurrentLicense(String sFeature);

	/**
	 * @return Array of registered definition providers.
	 */
	public abstract ILicenseDefinitionProvider[] getDefinitionProviders();

	/**
	 * Registers a {@link ILicenseListener}
	 * 
	 * @param listener
	 *            the {@link ILicenseListener} to register
	 */
	public abstract void addListener(ILicenseListener listener);

	/**
	 * Unregisters a {@link ILicenseListener}
	 * 
	 * @param listener
	 *            the {@link ILicenseListener} to remove
	 */
	public abstract void removeListener(ILicenseListener listener);

	/**
	 * Generates a string that represents an IDE license based on a key.
	 * 
	 * @param sKey
	 *            the key of the license to generate
	 * @return the generated license string
	 */
	public String generateIdeLicense(String sKey);

	/**
	 * Factory looked up under the name of this nested type, giving one service per context.
	 */
	public interface Factory extends IParasoftServiceFactory<ILicenseService, IParasoftServiceContext> {
	}
}
