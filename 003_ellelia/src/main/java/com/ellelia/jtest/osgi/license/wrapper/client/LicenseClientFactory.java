package com.ellelia.jtest.osgi.license.wrapper.client;

import com.ellelia.jtest.osgi.license.wrapper.engine.IEngine;
import com.ellelia.xtest.common.LocalSettingsUtil;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.configuration.api.IPreferencesService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple factory to create license client for jtest-cli.
 */
public final class LicenseClientFactory {
	private static final Logger _LOGGER = LoggerFactory
			.getLogger(LicenseClientFactory.class);

	/** Property key of the local.storage.dir that is used in settings files. */
	private static final String LOCAL_STORAGE_DIR = "local.storage.dir";
	/**
	 * Regex form of the literal ${jtest.installdir}, with $, braces and dots escaped so replaceAll
	 * matches the text exactly.
	 */
	private static final String JTEST_INSTALL_DIR_VARIABLE = "\\$\\{jtest\\.installdir\\}";

	/**
	 * Wrapper for
	 * {@link LicenseClientFactory#createClient(IEngine, Path, Path, Collection)}
	 * that uses no install directory.
	 * 
	 * @param engine engine used by the client
	 * @param workingDir
	 *            working directory, must be writeable.
	 * @param settingsFiles
	 *            collection of paths to user settings files that will be taken
	 *            into account
	 * @return {@link ILicenseClient license client}
	 * @throws IOException
	 *             when any of the loaded settings file cannot be loaded.
	 * @throws ServiceAccessException 
	 */
	public static LicenseClient createClient(IEngine engine, Path workingDir,
			Collection<Path> settingsFiles) throws IOException, ServiceAccessException {
		return createClient(engine, null, workingDir, settingsFiles);
	}

	/**
	 * Factory method for license client for CBT feature.
	 * 
	 * @param engine engine used by the client
	 * @param installDir
	 *            jtest install directory. Accepts {@code null}, in which case
	 *            {@code ${jtest.installdir}} patterns in the settings files
	 *            won't be resolved.
	 * @param workingDir
	 *            working directory, must be writeable.
	 * @param settingsFiles
	 *            collection of paths to user settings files that will be taken
	 *            into account
	 * @return {@link ILicenseClient license client}
	 * @throws IOException
	 *             when any of the loaded settings file cannot be loaded.
	 * @throws ServiceAccessException 
	 */
	public static LicenseClient createClient(IEngine engine, Path installDir, Path workingDir,
			Collection<Path> settingsFiles) throws IOException, ServiceAccessException {

		// handle empty settings
		if (settingsFiles == null || settingsFiles.isEmpty()) {
			// An empty list is substituted so the loop below runs zero times instead of failing on
			// null.
			_LOGGER.warn("No settings files provided. Properties may be empty.");
			settingsFiles = new ArrayList<Path>();
		}

		// check engine state
		_LOGGER.debug("Creating license client for CBT feature.");
		// FIXME: if engine is not running, we need in the end stop engine or engines...all
		if (!engine.isRunning()) {
			// The engine is installed here when it is not running, but this factory never closes
			// it; the caller owns the engine's lifecycle.
			engine.install();
		}

		try {
			IParasoftServiceContext context = prepareContext(installDir, workingDir,
					settingsFiles);
			return new LicenseClient(context);
		} catch (IOException e) {
			_LOGGER.warn("Encountered an error while reading a settings file.", e);
			throw e;
		}
	}

	/**
	 * Prepares context that will be used by the license client.
	 * 
	 * @param installDir
	 *            installation directory, can be {@code null}, in which case
	 *            {@link #JTEST_INSTALL_DIR_VARIABLE} won't be resolved and can
	 *            cause undesired behavior of client instance
	 * @param workingDir
	 *            work directory that will be set as {@link #LOCAL_STORAGE_DIR},
	 *            cannot be {@code null}.
	 * @param settingsFiles
	 *            collection of settings files
	 * @return instance of {@link IParasoftServiceContext service context}
	 * @throws IOException
	 *             if error occurs during reading any of the files.
	 * @throws ServiceAccessException 
	 */
	private static IParasoftServiceContext prepareContext(Path installDir, Path workingDir,
			Collection<Path> settingsFiles) throws IOException, ServiceAccessException {

		// resolve settings files
		_LOGGER.debug("Processing settings files.");

		// This lookup takes no context argument, so it depends on the engine having installed its
		// services first.
		IPreferencesService prefsService = ServiceUtil
				.getService(IPreferencesService.class);

		if (prefsService == null) {
			_LOGGER.warn("Cannot load service to process settings files. Terminating...");
			throw new ServiceAccessException(IPreferencesService.class);
		}

		Properties preferences = new Properties();
		for (Path settingsFile : settingsFiles) {

			// Made absolute so the readability check and log messages refer to a full path.
			settingsFile = settingsFile.toAbsolutePath();
			Properties partialPrefs = null;

			// Unreadable or missing files are skipped with a warning rather than failing, so any
			// subset of the settings files may exist.
			if (Files.isReadable(settingsFile)) {
				_LOGGER.debug("Loading settings from file: " + settingsFile);
				partialPrefs = LocalSettingsUtil.load(settingsFile.toFile());
			} else {
				_LOGGER.warn("Settings file: '" + settingsFile.toString()
						+ "' cannot be read.");
			}

			if (partialPrefs != null) {
				// Files are merged in collection order, so a key in a later file overrides the
				// same key in an earlier one.
				preferences.putAll(partialPrefs);
			}

		}

		// process settings after loading properly all of them
		preferences.setProperty(LOCAL_STORAGE_DIR, workingDir.toString());

		// resolve jtest install dir
		preferences = resolveJtestInstalldir(preferences, installDir);
		_LOGGER.debug("Loaded all settings files successfully.");

		_LOGGER.debug("Processing aggregated settings.");
		Properties processedPrefs = prefsService.processPreferences(preferences,
				EmptyConsole.getInstance());
		_LOGGER.debug("Processed settings content: " + processedPrefs.toString());

		return new RawServiceContext(processedPrefs);
	}

	/**
	 * Method that iterates over properties and resolves entries in which there
	 * is occurrence of {@link #JTEST_INSTALL_DIR_VARIABLE pattern}.
	 * 
	 * @param properties
	 *            properties to resolve
	 * @param jtestInstallDir
	 *            installation directory to be used instead of pattern. In case
	 *            {@code null} the pattern won't be replaced.
	 * @return {@link Properties properties} instance with changed entries if
	 *         any of values had the relevant pattern otherwise unchanged,
	 *         {@code non-null} instance.
	 */
	public static Properties resolveJtestInstalldir(Properties properties,
			Path jtestInstallDir) {

		// With no install directory, the same instance is returned and the pattern is left in
		// place.
		if (jtestInstallDir == null) {
			return properties;
		}

		// Backslashes become forward slashes so Windows paths stay usable in property values, e.g.
		// C:\jtest gives C:/jtest.
		String sJtestInstallDir = jtestInstallDir.toString().replace("\\", "/");

		// A new Properties object is built, so the input is not changed and any defaults it has
		// are flattened into plain entries.
		Properties result = new Properties();
		String sValue;
		for (String sKey : properties.stringPropertyNames()) {
			sValue = properties.getProperty(sKey);
			// quoteReplacement keeps any $ or \ in the path from being read as group references in
			// the replacement.
			result.setProperty(sKey, sValue.replaceAll(JTEST_INSTALL_DIR_VARIABLE,
					Matcher.quoteReplacement(sJtestInstallDir)));
		}

		return result;
	}
}
