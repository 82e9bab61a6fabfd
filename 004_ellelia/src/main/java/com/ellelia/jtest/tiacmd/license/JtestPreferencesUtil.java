package com.ellelia.jtest.tiacmd.license;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the list of locations where jtestcli.properties may live, in a fixed order.
 */
public class JtestPreferencesUtil {

  private static final String _DEFAULT_CONFIG_FILE = "jtestcli.properties";

  /**
   * Returns candidate settings files: in the install dir, its etc dir, the user home and the current working dir.
   */
  public static List<Path> resolveSettingsFiles(Path installDir) {
    // Order matters to callers that merge these files: LicenseClientFactory puts later files over
    // earlier ones, so the working dir wins.
    return Arrays.asList(
        installDir.resolve(Paths.get("etc", _DEFAULT_CONFIG_FILE)),
        installDir.resolve(_DEFAULT_CONFIG_FILE),
        Paths.get(System.getProperty("user.home"), _DEFAULT_CONFIG_FILE),
        Paths.get(System.getProperty("user.dir"), _DEFAULT_CONFIG_FILE));
  }
}
