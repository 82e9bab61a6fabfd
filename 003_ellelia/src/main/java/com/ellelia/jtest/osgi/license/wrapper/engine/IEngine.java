package com.ellelia.jtest.osgi.license.wrapper.engine;

/**
 * Interface for all engines aggregating methods that control the lifecycle of
 * the engine. Provides methods to {@link #install()}, {@link #close()} and to
 * check, whether the engine is running.
 * 
 */
public interface IEngine extends AutoCloseable {
    /**
     * Simple method that setups the lifecycle of engine.
     */
    void install();
    
	 /**
     * Checks whether the engine is installed. Should return {@code true} on
     * successfully, {@link #install() called install}, and {@code false}, if
     * {@link #close() close} was successfull.
     * 
     * @return {@code true} if engine was installed successfully.
     */
    boolean isRunning();

    /**
     * Uninstalls and clears the state of the engine. Enables garbage collection
     * to claim the engine.
     * 
     * @throws EngineException
     *             if engine fails to uninstall properly
     */
    @Override
    void close() throws EngineException;
}
