package com.ellelia.jtest.osgi.license.wrapper.preferences;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Helper that loads and processes Jtest preferences files.
 *
 */
public class JtestPreferences {
	private final static String _DEFAULT_CONFIG_FILE = "jtestcli.properties";

	/**
	 * @param installDir
	 *            Installation directory.
	 * @return Preferences resolved from default Jtest locations.
	 */
	public List<Path> resolveSettingsFiles(Path installDir) {
		// The list order sets precedence when files are merged: etc, then the install dir, then
		// the user home, then the current dir, with later entries overriding earlier ones.
		return Arrays.asList(
				installDir.resolve(Paths.get("etc", _DEFAULT_CONFIG_FILE)),
				installDir.resolve(_DEFAULT_CONFIG_FILE),
				Paths.get(System.getProperty("user.home"), _DEFAULT_CONFIG_FILE),
				Paths.get(System.getProperty("user.dir"), _DEFAULT_CONFIG_FILE));
	}
}
