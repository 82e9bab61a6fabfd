/*
 * Holds driver configuration that a remote server pushes to this provider, and blocks start-up
 * until the first push arrives. registerListener subscribes this provider to RemoteSeverListener
 * once both the group id and the server URL are known, then waits in await. The latch opens only
 * after both await and updateConfiguration have counted down, so the order in which they run does
 * not matter. After the first wait ends, _initialize stays false: later updates still change
 * settings but no longer touch the latch, and no new registration is made.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.xtest.jdbc.virt.proxy.remote.RemoteSeverListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class AbstractRemoteConfigurationProvider extends AbstractConfigurationProvider {

	/**
	 * Count of two: one release comes from await itself and one from the first
	 * updateConfiguration.
	 */
	private final CountDownLatch _latch = new CountDownLatch(2);
	protected volatile boolean _initialize = true;
	
	public AbstractRemoteConfigurationProvider() {
		super();
		registerListener();
	}

	public void updateConfiguration(String virtualizeMode, String logLevel, String logDestination, String logFilePath) {
		if (virtualizeMode != null) {
			super.setVirtualizeMode(virtualizeMode);
		}
		if (logLevel != null) {
			try {
				super.setLogLevel(Integer.parseInt(logLevel.trim()));
			}
			catch (NumberFormatException e) {
				// An unparsable level falls back to 1 before the error is reported, so a bad
				// remote value never leaves the previous level in place.
				setLogLevel(1);
				this.error("Error parsing logLevel: '" + logLevel + "'", e);
			}
		}
		if(logDestination != null) {
			super.setLogDestinationType(logDestination);
		}
		if (logFilePath != null) {
			super.setLogFilePath(logFilePath);
		}
		debug("Remote configuration updated. Mode=" + ((virtualizeMode == null) ? null : virtualizeMode.toLowerCase())
				+ " logLevel=" + logLevel
				+ " logDestination=" + ((logDestination == null) ? null : logDestination.toLowerCase())
				+ " logFile=" + logFilePath);
		// Releases the start-up wait; once _initialize is false this does nothing.
		countDown();
	}
	
	/**
	 * Waits for the remote configuration to arrive.
	 * @return true if the remote configuration was received before the timeout; false otherwise.
	 */
	protected boolean await() {
		// Only the first call can block; any later call returns false at once.
		if (!_initialize) {
			return false;
		}
		
		// Decrement the latch as it has been initialized.
		_latch.countDown();
		
		try {
			// If an update arrived before this call, the latch is already at zero here and the
			// wait returns true immediately.
			if (!_latch.await(30, TimeUnit.SECONDS)) {
				return false;
			}
			else {
				return true;
			}
		}
		catch (InterruptedException e) {
			return false;
		}
		finally {
			// Cleared on success, timeout and interrupt alike, so a timed-out registration is
			// never retried.
			_initialize = false;
		}
	}
	
	protected void countDown() {
		if (!_initialize) {
			return;
		}
		
		_latch.countDown();
	}
	
	protected synchronized void registerListener() {
		// setGroupId and setVirtualizeServerUrl both call back here, so registration happens when
		// the second of the two values is set.
		if ((_groupId == null) || (_virtualizeServerUrl == null)) {
			return;
		}
		
		if (!_initialize) {
			return;
		}
		
		info("Starting Driver Version: " + Version.getVersion());
		RemoteSeverListener.INSTANCE.registerListener(this, _virtualizeServerUrl, _groupId);
		if (!await()) {
			error("Failed to receive remote configuration before await timeout. Check that the Virtualize JDBC Broker services is running and that the necessary ports are open.", null);
		}
		else {
			info("Started remote listener.");
		}
	}
	
	@Override
	public void setGroupId(String groupId) {
		super.setGroupId(groupId);
		registerListener();
	}

	@Override
	public void setVirtualizeServerUrl(String url) {
		super.setVirtualizeServerUrl(url);
		registerListener();
	}
	
	@Override
	public void cleanup() {
		RemoteSeverListener.INSTANCE.unregister(this, _virtualizeServerUrl, _groupId);
	}
	
}
