package com.ellelia.jtest.osgi.license.wrapper.client;

/**
 * Interface that aggregates all public methods of jtest-cli client.
 */
public interface ILicenseClient {
	/**
	 * This method verifies whether the required features are licensed,
	 * activating a license if needed.
	 * 
	 * @return {@code true} if licensing is sufficient, {@code false}
	 *         otherwise.
	 * @throws ServiceAccessException
	 *             if any of the required services are unavailable.
	 */
	boolean checkLicense() throws ServiceAccessException;
}
