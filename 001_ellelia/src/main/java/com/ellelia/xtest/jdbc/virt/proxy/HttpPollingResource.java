/*
 * Fetches JDBC proxy configuration from the virtualize server over HTTP and keeps re-fetching it
 * on a shared daemon thread. Creating the single instance starts the thread. Every pass, the
 * thread walks the registered providers and calls registerService for each one with logging and
 * re-adding turned off. A provider joins that list only after a registration with addListener true
 * succeeds, and leaves it through removeListener. Fetching and acknowledging both try the soavirt
 * client first and fall back to the config client.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.xtest.jdbc.virt.proxy.polling.IJdbcControllerRestApiClientFactory;
import com.ellelia.xtest.jdbc.virt.proxy.polling.JdbcController;
import com.ellelia.xtest.jdbc.virt.proxy.polling.JdbcControllerRestApiClientFactory;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class HttpPollingResource {

	/**
	 * Creating this instance starts the poll thread, so polling begins when the class is
	 * initialised, not on first use.
	 */
	public static final HttpPollingResource INSTANCE = new HttpPollingResource();

	/**
	 * Milliseconds between polling passes when the poll property is missing or is not an integer.
	 */
	static final int DEFAULT_POLL = 5000;

	/**
	 * A concurrent queue lets the poll thread iterate while other threads add or remove providers.
	 * It keeps duplicates, so a provider added twice is polled twice per pass.
	 */
	private final ConcurrentLinkedQueue<PollingConfigurationProvider> listeners = new ConcurrentLinkedQueue<PollingConfigurationProvider>();

	private final Thread poll;

	private final IJdbcControllerRestApiClientFactory clients = new JdbcControllerRestApiClientFactory();

	private HttpPollingResource() {
		int time = DEFAULT_POLL;

		// For example, a value of 1000 gives one-second passes, while a value such as "abc" leaves
		// the 5000 default in place.
		final String property = System.getProperty("parasoft.virtualize.poll");
		if (property != null) {
			try {
				time = Integer.parseInt(property);
			} catch (final NumberFormatException e) {
			}
		}

		final int pollInterval = time;
		poll = new Thread() {

			public void run() {
				while (true) {
					for (final PollingConfigurationProvider provider : listeners) {
						// With false, a failed fetch is silent and the provider is not re-added,
						// and setConfiguration applies and acknowledges only settings that
						// changed.
						registerService(provider, false);
					}
					try {
						Thread.sleep(pollInterval);
					} catch (final InterruptedException e) {
					}
				}
			}

		};
		// As a daemon, the thread does not keep the JVM running once application threads finish.
		poll.setDaemon(true);
		poll.start();
	}

	public ConcurrentLinkedQueue<PollingConfigurationProvider> getListeners() {
		return listeners;
	}

	public void removeListener(final PollingConfigurationProvider provider) {
		listeners.remove(provider);
	}

	/**
	 * Fetches configuration for the provider's group, through the soavirt JDBC Controller API and,
	 * when that gives nothing, the older virtualize/config API. With addListener true, failures are
	 * logged and a successful provider joins the polling list; returns true only when a
	 * configuration was received and applied.
	 */
	public boolean registerService(final PollingConfigurationProvider provider, final boolean addListener) {
		try {
			JdbcController controller = clients.getSoavirtClient().registerService(provider);
			if (controller == null) {
				// A null from the soavirt API is the signal to try the older config API.
				controller = clients.getConfigClient().registerService(provider);
			}
			if (controller == null) {
				if (addListener) {
					provider.debug("Received empty response from virtualize server when registering jdbc proxy.",
							"registerService", this);
				}
				return false;
			}

			// A null level stays null, so setConfiguration leaves the current level setting alone.
			final String logLevel = controller.getLogLevel() == null ? null : controller.getLogLevel().toString();
			if (addListener) {
				provider.debug("Recieved proxy configuration from service. Mode=" + controller.getMode() + " logLevel="
						+ logLevel + " logDestination=" + controller.getLogDest() + " logFile="
						+ controller.getLogFile(), "registerService", this);
			}

			provider.setConfiguration(controller.getMode(), logLevel, controller.getLogDest(), controller.getLogFile());

			if (addListener) {
				// Only an applied configuration from a listener registration puts the provider on
				// the polling list.
				listeners.add(provider);
			}
			return true;
		} catch (final IOException e) {
			if (addListener) {
				provider.error("Unable to retreive configuration from register service.", e);
			}
		}
		return false;
	}

	/**
	 * Reports the applied mode and logging settings back to the server, through the API that
	 * accepts them.
	 */
	public void acknowledge(final PollingConfigurationProvider provider) {
		try {
			// A false return from the soavirt client sends the acknowledgement to the config
			// client instead.
			if (!clients.getSoavirtClient().acknowledge(provider)) {
				clients.getConfigClient().acknowledge(provider);
			}
		} catch (final IOException e) {
			provider.error("Error acknowledging configuration update.", e);
		}
	}

}
