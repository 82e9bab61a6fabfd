package com.ellelia.jtest.osgi.license.wrapper.engine;

import com.ellelia.xtest.common.services.DefaultServicesProvider;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * {@link IEngine Engine} implementation for CBT functionality.
 * 
 */
class CBTEngine implements IEngine {

    /**
     * CBT engine state.
     */
    enum EState {
        /** State before initialization. */
        NOT_INITIALIZED,
        /** State after calling install method. */
        INITIALIZED,
        /** State after calling uninstall method. */
        UNINSTALLED
    };

    private final DefaultServicesProvider _serviceProvider;
    private final Path _installDir;
    private EState _state;

    private static final String _XTEST_OS_LIBS_DIR_PROPERTY = "xtest.os.libs.dir";
    private static final String _BIN_DIR = "bin";
    private static final String _NATIVE_DIR = "native";

    /**
     * Creates the engine.
     * 
     * @param serviceProvider
     *            {@link DefaultServicesProvider services provider}
     * @param installDir
     *            Jtest installation directory.
     */
    CBTEngine(DefaultServicesProvider serviceProvider, Path installDir) {
        // A new engine is never running until install is called.
        _state = EState.NOT_INITIALIZED;
        _serviceProvider = serviceProvider;
        _installDir = installDir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void install() {
        // The native library path is set before the services start, so it is already present when
        // they load.
        setDllDirSystemProperty(_installDir);
        _serviceProvider.install();
        _state = EState.INITIALIZED;
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public boolean isRunning() {
        // Both NOT_INITIALIZED and UNINSTALLED count as not running.
        return _state == EState.INITIALIZED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // The services are stopped before the system property is cleared, mirroring the order used
        // in install.
        _serviceProvider.uninstall();
        _state = EState.UNINSTALLED;
        // This system property is global to the JVM, so closing one engine clears it for every
        // engine in the process.
        System.clearProperty(_XTEST_OS_LIBS_DIR_PROPERTY);
    }

    /**
     * Sets system property pointing on Jtest dll.
     * 
     * @param jtestInstallDir
     *            Jtest installation directory with dll directory.
     */
    private void setDllDirSystemProperty(Path jtestInstallDir) {
        // Update xtest.os.libs.dir property
        Path xtestLibsDir = Paths.get(jtestInstallDir.toAbsolutePath().toString(),
                _BIN_DIR, _NATIVE_DIR);
        System.setProperty(_XTEST_OS_LIBS_DIR_PROPERTY, xtestLibsDir.toString());
    }
}
