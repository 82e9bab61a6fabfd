/*
 * Reads per-creator locator weights from a bundled properties resource and an optional user file,
 * loading both once when the shared instance is first built. getWeight looks up a key for the
 * creator plus locator type, then a key for the creator alone. User values take precedence over
 * defaults, and any value found is clamped into the range 0 to 1. setInstance swaps the shared
 * instance for all later callers.
 */
package com.ellelia.selenic.analyzer.locator;

import com.ellelia.selenic.locator.creator.LocatorCreatorType;
import com.ellelia.selenic.locator.model.SeleniumLocator;
import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.util.ClassUtil;
import com.ellelia.selenic.util.LocatorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads locator weight priority from properties file.
 */
public class LocatorWeights {

	private static final String FILE_NAME = "locator_weights.properties";

	private final Properties defaultProps;
	private final Properties userProps;

	protected LocatorWeights() {
		defaultProps = new Properties();
		userProps = new Properties();

		// The resource name resolves relative to this class's package; a read failure is only
		// logged and leaves the defaults empty.
		try (InputStream is = getClass().getResourceAsStream(FILE_NAME)) {
			defaultProps.load(is);
		} catch (IOException e) {
			ULogger.logThrowable(Logger.getLogger(), "Failed to read default locator weights", e);
		}

		// The user file is optional, and a null from ClassUtil.getUserFile skips it.
		final File userFile = ClassUtil.getUserFile(getClass(), FILE_NAME);
		if (userFile != null) {
			try (FileInputStream fis = new FileInputStream(userFile)) {
				userProps.load(fis);
			} catch (IOException e) {
				ULogger.logThrowable(Logger.getLogger(), "Failed to read user locator weights", e);
			}
		}
	}

	public double getWeight(LocatorCreatorType creatorType, SeleniumLocator locator) {
		/* ID locators whose term looks like a UUID get no weight */
		if (creatorType == LocatorCreatorType.ID_LOCATOR && LocatorUtil.isUUID(locator.getTerm())) {
			return 0;
		}
		// For example, ID_LOCATOR with a locator type named N looks up "id_locator.n" first and
		// then "id_locator".
		final String general = creatorType.name().toLowerCase();
		final String specific = general + '.' + locator.getType().name().toLowerCase();
		Double value = getWeight(userProps, specific, general);
		// If the user file has neither key, or holds an unparsable value, the lookup falls through
		// to the defaults; if no weight is found anywhere, the result is 1.
		if (value == null) {
			value = getWeight(defaultProps, specific, general);
			if (value == null) {
				Logger.getLogger().debug("no default weight: {}", general);
				return 1;
			}
		}
		return value.doubleValue();
	}

	protected static Double getWeight(Properties props, String... names) {
		String value = null;
		String prop = null;
		// The first name present wins; a present but unparsable value returns null instead of
		// trying the later names.
		for (String name : names) {
			value = props.getProperty(name);
			if (value != null) {
				prop = name;
				break;
			}
		}
		if (value == null) {
			return null;
		}

		Double ret = null;
		try {
			ret = Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			ULogger.logThrowable(Logger.getLogger(), "Invalid locator weight", value, e);
			return null;
		}

		// Out-of-range values are clamped and the clamped value is written back into props, so
		// each key warns only once; for example, 1.5 becomes 1 and -0.2 becomes 0.
		if (ret.doubleValue() < 0) {
			Logger.getLogger().warn("Weight for {} cannot be negative and will be treated as 0: {}", prop, ret);
			ret = Double.valueOf(0);
			props.setProperty(prop, "0");
		}
		if (ret.doubleValue() > 1) {
			Logger.getLogger().warn("Weight for {} cannot be greater than 1 and will be treated as 1: {}", prop, ret);
			ret = Double.valueOf(1);
			props.setProperty(prop, "1");
		}

		return ret;
	}

	protected Properties getDefaultProperties() {
		return defaultProps;
	}

	protected Properties getUserProperties() {
		return userProps;
	}

	public static LocatorWeights getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public static void setInstance(LocatorWeights instance) {
		SingletonHolder.INSTANCE = instance;
	}

	private static final class SingletonHolder {
		/**
		 * Built on the first getInstance call through the holder class; setInstance replaces it
		 * for every later caller.
		 */
		private static LocatorWeights INSTANCE = new LocatorWeights();
	}
}
