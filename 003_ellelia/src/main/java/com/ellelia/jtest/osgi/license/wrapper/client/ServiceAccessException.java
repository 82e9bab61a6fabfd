package com.ellelia.jtest.osgi.license.wrapper.client;

import java.util.Properties;

/**
 * Exception class that is used to to informed about not aquiring of required
 * service. Stores information about preferences used on client creation and the
 * class of the service that was not acquired.
 * 
 */
public class ServiceAccessException extends Exception {
	private static final long serialVersionUID = 7365442677329616411L;
	private final Properties _preferences;
	private final Class<?> _serviceClass;

	/**
	 * @param preferences
	 *            The preferences.
	 * @param serviceClass
	 *            Service class.
	 */
	public ServiceAccessException(Properties preferences, Class<?> serviceClass) {
		super();
		_preferences = preferences;
		_serviceClass = serviceClass;
	}

	/**
	 * @param serviceClass
	 *            Service class.
	 */
	public ServiceAccessException(Class<?> serviceClass) {
		// No preferences are stored, so getPreferences returns null for this form.
		this(null, serviceClass);
	}

	/**
	 * @param preferences
	 *            The preferences.
	 * @param serviceClass
	 *            Service class.
	 * @param cause
	 *            Cause.
	 */
	public ServiceAccessException(Properties preferences, Class<?> serviceClass,
			Throwable cause) {
		super(cause);
		_preferences = preferences;
		_serviceClass = serviceClass;
	}

	/**
	 * @param serviceClass
	 *            Service class.
	 * @param cause
	 *            Cause.
	 */
	public ServiceAccessException(Class<?> serviceClass, Throwable cause) {
		// Keeps the cause for stack traces while leaving the preferences null.
		this(null, serviceClass, cause);
	}

	/**
	 * @return The preferences.
	 */
	public Properties getPreferences() {
		// Can be null, depending on which constructor built this exception.
		return _preferences;
	}

	/**
	 * @return Service class.
	 */
	public Class<?> getServiceClass() {
		// The service that could not be acquired, e.g. ILicenseService.class when the license
		// service lookup fails.
		return _serviceClass;
	}
}
