package com.ellelia.jtest.osgi.license.wrapper.engine;

import com.ellelia.jtest.osgi.license.wrapper.engine.osgi.JtestOSGISimulator;

import java.nio.file.Path;

/**
 * Basic factory for Jtest engines.
 * 
 */
public class JtestCBTEngineFactory {
    /**
     * Open method for Jtest engine for CBT feature.
     * 
     * @param installDir
     *            directory where Jtest was installed.
     * @param workingDir
     *            directory used by engine.
     * @return engine instance that is controlled manually.
     * @throws IllegalArgumentException
     *             in case {@code installDir} is {@code null}.
     */
    public static IEngine createEngine(Path installDir, Path workingDir) {
        // The install directory is checked here because CBTEngine and the simulator resolve paths
        // against it without checking for null.
        if (installDir == null) {
            throw new IllegalArgumentException("Installation directory cannot be null!");
        }
        return new CBTEngine(JtestOSGISimulator.create(installDir, workingDir), installDir);
    }
}
