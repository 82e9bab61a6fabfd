package com.ellelia.xtest.cbt.license.impl;

import com.ellelia.xtest.cbt.license.osgi.LicenseClientFactory;
import com.ellelia.xtest.cbt.license.osgi.ServiceAccessException;
import com.ellelia.xtest.common.LocalSettingsUtil;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.configuration.api.IPreferencesService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * An implementation of {@link LicenseClientFactory}.
 */
final class LicenseClientFactoryImpl implements LicenseClientFactory {

  private final ILoggerFactory _loggerFactory;
  private final Logger _logger;

  private static final String LOCAL_STORAGE_DIR = "local.storage.dir";

  /**
   * Create an instance of this factory.
   *
   * @param loggerFactory The log facility bundle-wide logger factory.
   */
  LicenseClientFactoryImpl(final ILoggerFactory loggerFactory) {
    _loggerFactory = loggerFactory;
    _logger = _loggerFactory.getLogger(getClass().getName());
  }

  @Override
  public LicenseClientImpl createClient( final Path workingDir, Path... settingsFiles ) throws IOException, ServiceAccessException {

    // A null or empty varargs array is treated as "no files": the loop below then runs zero times,
    // and the context holds only the working directory setting.
    if (settingsFiles == null || settingsFiles.length == 0) {
      _logger.warn("No settings files provided. Properties may be empty.");
      settingsFiles = new Path[0];
    }

    _logger.debug("Creating license client for CBT feature.");

    // An IOException from reading a settings file is logged here and then rethrown unchanged, so
    // callers still receive the original failure.
    try {
      final IParasoftServiceContext context = prepareContext(workingDir, settingsFiles);
      return new LicenseClientImpl(context, _loggerFactory);
    } catch (final IOException e) {
      _logger.warn("Encountered an error while reading a settings file.", e);
      throw e;
    }
  }

  /**
   * Given a list of configuration file paths, prepare a context encapsulating the union of settings
   * in these files in the order as specified.  Throws {@link IOException} if an error
   * occurs while accessing one of the configuration files.
   *
   * @param workingDir        Path to the root directory for which the license database will be located.
   * @param settingsFiles     Paths to configuration files that contain preferences.  These files will be accessed
   *                          in the order provided.
   *                          If a given {@link Path} cannot be read, it will be skipped.
   * @return                  A service context encapsulating all preferences defined by the provided files.
   * @throws IOException      When an IO error occurs.
   * @throws ServiceAccessException When the preferences service cannot be accessed.
   */
  private IParasoftServiceContext prepareContext( final Path workingDir, final Path[] settingsFiles ) throws IOException, ServiceAccessException {

    _logger.debug("Processing settings files.");

    // load preferences service
    final IPreferencesService prefsService = (IPreferencesService) ServiceUtil.getService(IPreferencesService.class);
    // A missing preferences service fails the whole call, because without it the merged properties
    // cannot be processed into a context.
    if (prefsService == null) {
      _logger.warn("Cannot load service to process settings files. Terminating...");
      throw new ServiceAccessException(IPreferencesService.class);
    }

    // process preferences
    final Properties preferences = new Properties();
    // Files are merged in the order given, and a later file overrides earlier keys: if
    // a.properties and then b.properties both set key x, the value from b wins.
    for (Path settingsFile : settingsFiles) {

      // The path is made absolute so the log messages and the readability check refer to a full
      // path.
      settingsFile = settingsFile.toAbsolutePath();

      Properties partialPrefs = null;
      // An unreadable file is skipped with a warning and does not abort the call; only an error
      // during the load itself propagates as IOException.
      if (Files.isReadable(settingsFile)) {
        _logger.debug("Loading settings from file: " + settingsFile);
        // load preferences contained in the config file
        partialPrefs = LocalSettingsUtil.load( settingsFile.toFile() );
      } else {
        _logger.warn("Settings file: '" + settingsFile.toString() + "' cannot be read.");
      }

      // A load that returns null contributes no keys.
      if (partialPrefs != null) {
        preferences.putAll(partialPrefs);
      }
    }

    // ensure the working directory is set correctly
    preferences.setProperty(LOCAL_STORAGE_DIR, workingDir.toString());

    _logger.debug("Loaded all settings files successfully.");
    _logger.debug("Processing aggregated settings.");

    // Processing runs after all merging and after the storage directory is set, so it sees the
    // final combined values; an EmptyConsole is passed so that no console output is produced.
    final Properties processedPrefs = prefsService.processPreferences(preferences, EmptyConsole.getInstance());
    _logger.debug("Processed settings content: " + processedPrefs.toString());

    return new RawServiceContext(processedPrefs);

  }
}
