/*
 * Receives configuration from the virtualize server through HttpPollingResource, falling back to
 * the inherited listener registration when REST registration fails. Polling passes call
 * setConfiguration, which applies only changed settings and then acknowledges them to the server.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

public class PollingConfigurationProvider extends AbstractRemoteConfigurationProvider {

	/**
	 * When false, a failed REST registration stops there instead of trying the inherited listener.
	 */
	private boolean useListener = true;
	private boolean initized = false;

	public void setUseListener(final boolean useListener) {
		this.useListener = useListener;
	}

	@Override
	protected synchronized void registerListener() {
		// Without both a group ID and a server URL, nothing registers, and a later call can still
		// try.
		if (_groupId == null || _virtualizeServerUrl == null) {
			return;
		}

		if (initized) {
			return;
		}
		// The flag is set before the attempt, so a failed registration is not retried here. Being
		// synchronized means concurrent calls register only once.
		initized = true;

		debug("Registering jdbc proxy using REST service.", "registerListener", this);

		if (HttpPollingResource.INSTANCE.registerService(this, true)) { // register a rest service
			debug("Successfully registered with virtualize server. Starting configuration monitoring.",
					"registerListener", this);
			return;
		} else if (!useListener) {
			debug("Failed to connect to virtualize server to receive configuration", "registerListener", this);
			return;
		} else {
			debug("We were unable to register using the REST service. This may be an older virtualize server. Attempting to use registration listener instead.",
					"registerListener", this);
		}

		super.registerListener();
	}

	protected void setConfiguration(String mode, String logLevel, final String logDest, final String logFile) {
		final String oMode = super.getVirtualizeModeName();
		final int oLogLevel = super.getLogLevel();
		final String oLogDest = super.getLogDestinationType();
		final String oLogFile = super.getLogFilePath();

		// The level falls back to 1 when absent or unparseable. For example, " 3 " trims and
		// parses to 3.
		int iLogLevel = 1;
		if (logLevel != null) {
			try {
				iLogLevel = Integer.parseInt(logLevel.trim());
			} catch (final NumberFormatException e) {
				error("Error parsing logLevel: '" + logLevel + "'", e);
			}
		}

		// Strings compare case-insensitively, so a server mode of "RECORD" against a current
		// "record" counts as no change and sends no acknowledgement.
		if (equalsIgnoreCase(oMode, mode) && equalsIgnoreCase(oLogLevel, iLogLevel)
				&& equalsIgnoreCase(oLogDest, logDest) && equalsIgnoreCase(oLogFile, logFile)) {
			return;
		}

		if (mode != null) {
			super.setVirtualizeMode(mode);
		}
		if (logLevel != null) {
			super.setLogLevel(iLogLevel);
		}
		if (logDest != null) {
			super.setLogDestinationType(logDest);
		}
		if (logFile != null) {
			super.setLogFilePath(logFile);
		}
		debug("Polling updated configuration. Mode=" + (mode != null ? mode.toLowerCase() : null) + " logLevel="
				+ logLevel + " logDestination=" + (logDest != null ? logDest.toLowerCase() : null) + " logFile="
				+ logFile, "setConfiguration", this);
		// The acknowledgement goes out after the settings are applied, so it reports the new
		// values.
		HttpPollingResource.INSTANCE.acknowledge(this);
	}

	@Override
	public void cleanup() {
		super.cleanup();
		// Taking the provider off the polling list stops further fetches for it.
		HttpPollingResource.INSTANCE.removeListener(this);
	}

	/**
	 * A null equals only another null. Two strings compare ignoring case, and anything else, such
	 * as boxed integers, uses equals.
	 */
	public static boolean equalsIgnoreCase(final Object a, final Object b) {
		if (a == null) {
			if (b == null) {
				return true;
			} else {
				return false;
			}
		} else if (b == null) {
			return false;
		}
		if (a instanceof String && b instanceof String) {
			return ((String) a).equalsIgnoreCase((String) b);
		}
		return a.equals(b);
	}

}
