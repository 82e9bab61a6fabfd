/*
 * Builds an ILicenseClient from a set of properties files. Each readable file is loaded in order
 * and merged, so a later file overrides an earlier one's keys. The working directory is then set
 * as the local storage dir, both in the merged properties and in the JVM system properties, and
 * every ${jtest.installdir} placeholder is replaced with the install dir. The result is wrapped in
 * a context whose console writes to SLF4J through PluginConsoleLogger, and the LicenseClient
 * constructor runs the license check at once.
 */
package com.ellelia.jtest.tiacmd.license;

import com.ellelia.xtest.common.LocalSettingsUtil;
import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.services.RawServiceContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseClientFactory {
  private static final Logger _LOGGER = LoggerFactory.getLogger(LicenseClientFactory.class);

  private static final String LOCAL_STORAGE_DIR = "local.storage.dir";

  private static final String PARASOFT_LOCAL_STORAGE_DIR = "parasoft.local.storage.dir";

  private static final String JTEST_INSTALL_DIR_VARIABLE = "\\$\\{jtest\\.installdir\\}";

  /**
   * Creates license client for change based testing feature.
   */
  public static ILicenseClient createClient(Path installDir, Path workingDir, Collection<Path> settingsFiles) throws IOException {
    // A null or empty collection is allowed; the context then holds only the storage dir setting,
    // because the loop in prepareContext has nothing to load.
    if (settingsFiles == null || settingsFiles.isEmpty()) {
      _LOGGER.warn("No settings files provided. Properties may be empty.");
      settingsFiles = new ArrayList<>();
    }

    _LOGGER.debug("Creating license client for CBT feature.");

    try {
      IConsoleServiceContext context = prepareContext(installDir, workingDir, settingsFiles);
      return new LicenseClient(context, new PluginTelemetryConfiguration());
    } catch (IOException exc) {
      _LOGGER.warn("Encountered an error while reading a settings file.", exc);
      throw exc;
    }
  }

  private static IConsoleServiceContext prepareContext(Path installDir, Path workingDir, Collection<Path> settingsFiles) throws IOException {
    _LOGGER.debug("Processing settings files.");
    Properties preferences = new Properties();
    for (Path settingsFile : settingsFiles) {
      settingsFile = settingsFile.toAbsolutePath();
      Properties partialPrefs = null;
      // Missing or unreadable files are skipped with a warning instead of failing, so a candidate
      // list such as the one from JtestPreferencesUtil may name files that don't exist.
      if (Files.isReadable(settingsFile)) {
        _LOGGER.debug("Loading settings from file: " + settingsFile);
        partialPrefs = LocalSettingsUtil.load(settingsFile.toFile());
      } else {
        _LOGGER.warn("Settings file: '" + settingsFile.toString() + "' cannot be read.");
      }
      if (partialPrefs != null) {
        preferences.putAll(partialPrefs);
      }
    }

    preferences.setProperty(LOCAL_STORAGE_DIR, workingDir.toString());
    // This is a JVM-wide system property, so the setting affects the whole process, not just this
    // context.
    System.getProperties().setProperty(PARASOFT_LOCAL_STORAGE_DIR, workingDir.toString());

    preferences = resolveJtestInstalldir(preferences, installDir);
    return new LicenseServiceContext(preferences, new PluginConsoleLogger());
  }

  public static Properties resolveJtestInstalldir(Properties properties, Path jtestInstallDir) {
    if (jtestInstallDir == null) {
      return properties;
    }

    // Example: C:\tools\jtest becomes C:/tools/jtest, so the value ${jtest.installdir}/etc becomes
    // C:/tools/jtest/etc. Backslashes would otherwise be read as escapes in the replaceAll
    // replacement string.
    String sJtestInstallDir = jtestInstallDir.toString().replace("\\", "/");
    Properties result = new Properties();
    for (String sKey : properties.stringPropertyNames()) {
      String sValue = properties.getProperty(sKey);
      result.setProperty(sKey, sValue.replaceAll(JTEST_INSTALL_DIR_VARIABLE, sJtestInstallDir));
    }
    return result;
  }

  static class LicenseServiceContext extends RawServiceContext implements IConsoleServiceContext {

    private final IConsole _console;

    LicenseServiceContext(Properties properties, IConsole console) {
      super(properties);
      _console = console;
    }

    @Override
    public IConsole getConsole() {
      return _console;
    }
  }
}
