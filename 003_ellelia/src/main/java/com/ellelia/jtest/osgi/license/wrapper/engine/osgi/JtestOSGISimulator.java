package com.ellelia.jtest.osgi.license.wrapper.engine.osgi;

import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Jtest OSGI Simulator class.
 */
@SuppressWarnings("deprecation")
public class JtestOSGISimulator extends OSGiServicesProviderSimulator {

	private final static String _JTEST_OSGI_WRAPPER_TEMP_DIR = "osgiWrapperTmp";

	/**
	 * Create {@link OSGiServicesProviderSimulator services provider} instance.
	 * 
	 * @param installDir
	 *            installation directory.
	 * @param workingDir
	 *            directory in which the working directory of the engine is created.
	 * @return {@link OSGiServicesProviderSimulator} instance
	 */
	public static OSGiServicesProviderSimulator create(Path installDir, Path workingDir) {
		// Bundles are loaded from two folders under <install>/plugins/builtin: init and plugins.
		Path baseBundlesDir = installDir.resolve("plugins").resolve("builtin");
		
		File[] bundleDirs = new File[] {
				baseBundlesDir.resolve("init").toFile(),
				baseBundlesDir.resolve("plugins").toFile() };

		// The engine writes its files under <workingDir>/osgiWrapperTmp, not directly into
		// workingDir.
		File osgiWrapperWorkingDir = workingDir.resolve(_JTEST_OSGI_WRAPPER_TEMP_DIR)
				.toFile();

		return new JtestOSGISimulator(bundleDirs, osgiWrapperWorkingDir);
	}

	/**
	 * Constructor
	 * 
	 * @param bundlesDirs
	 *            Directories with bundles.
	 * @param sWorkingDir
	 *            Working directory.
	 */
	private JtestOSGISimulator(File[] bundlesDirs, File sWorkingDir) {
		super(bundlesDirs, sWorkingDir, new PluginsFilter());
	}

	@Override
	public void uninstall() {
		super.uninstall();
	}

	/**
	 * Only bundles in the set below are accepted, so the license check runs on a minimal set of
	 * bundles.
	 */
	private static class PluginsFilter implements ITypedFilter<String> {
		private static final Set<String> _BUNDLES_TO_EXTRACT = new HashSet<String>(
				Arrays.asList("com.ellelia.xtest.common",
						"com.ellelia.xtest.common.base",
						"com.ellelia.xtest.lic.client",
						"com.ellelia.jtest.standards.globals",
						"com.ellelia.jtest.common",
						"com.ellelia.jtest.controller"));

		/**
		 * Returns {@code true} if the plugin will be extracted.
		 */
		@Override
		public boolean accepts(String sBundleName) {
			// The part after the last underscore is removed, so com.ellelia.jtest.common_1.0.0
			// matches com.ellelia.jtest.common; names with no underscore are compared unchanged.
			String sExtractedBundleName = sBundleName.contains("_") ? sBundleName
					.substring(0, sBundleName.lastIndexOf('_')) : sBundleName;
			return _BUNDLES_TO_EXTRACT.contains(sExtractedBundleName);
		}
	}
}
