package com.ellelia.xtest.results.xapi;

/**
 * Interface for listening to initialization state.
 */
public interface IInitListener
{
	/**
	 * Called when initialization is started.<br>
	 * Can be called in different threads.<br>
	 * Should be finished with call to 
	 * {@link #initializationFinished()}.
	 */
	void initializationStarted();

	/**
	 * Called when initialization state is changed.<br>
	 * Can be called in different threads.<br>
	 * Listeners should show initialization progress in 
	 * any suitable way, i.e. in status bar.
	 */
	void initializationStateChanged();
	
	/**
	 * Called when initialization is finished.<br>
	 * Can be called in different threads.
	 */
	void initializationFinished();
}
