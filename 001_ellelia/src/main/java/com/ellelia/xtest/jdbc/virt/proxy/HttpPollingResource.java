package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.xtest.jdbc.virt.proxy.server.HttpSender;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide registry of polling providers; one daemon thread re-registers every listener on a
 * fixed interval.
 */
public final class HttpPollingResource {

	public static final HttpPollingResource INSTANCE = new HttpPollingResource();

	private static final String REGISTER = "virtualize/config/v1/proxy/jdbc/register/";
	private static final String ACKNOWLEDGE = "virtualize/config/v1/proxy/jdbc/acknowledge/";

	static final int DEFAULT_POLL = 5000;

	private final ConcurrentLinkedQueue<PollingConfigurationProvider> listeners = new ConcurrentLinkedQueue<PollingConfigurationProvider>();

	private final Thread poll;

	/**
	 * The interval comes from the parasoft.virtualize.poll property in milliseconds; a non-numeric
	 * value leaves the 5000 ms default.
	 */
	private HttpPollingResource() {
		int time = DEFAULT_POLL;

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
				// Polling passes false so repeated failures are not logged and providers are not
				// added again.
				while (true) {
					for (final PollingConfigurationProvider provider : listeners) {
						registerService(provider, false);
					}
					try {
						// An interrupt only cuts the current sleep short; the loop keeps running.
						Thread.sleep(pollInterval);
					} catch (final InterruptedException e) {
					}
				}
			}

		};
		// Daemon so the polling thread does not keep the JVM alive.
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
	 * Fetches configuration for the provider's group. With addListener true, failures are logged
	 * and a successful provider joins the polling list; returns true only when the response was
	 * parsed and applied.
	 */
	public boolean registerService(final PollingConfigurationProvider provider, final boolean addListener) {
		try {
			final String response = HttpSender.sendAndReceive(getServiceUrl(REGISTER, provider), null, "text/plain",
					null, false);
			if (response == null || response.trim().length() == 0) {
				if (addListener) {
					provider.debug("Received empty response from virtualize server when registering jdbc proxy.",
							"registerService", this);
				}
				return false;
			}

			if (addListener) {
				provider.debug("Recieved proxy configuration from service.\n" + response, "registerService", this);
			}

			final boolean configured = configure(provider, response);

			// A provider whose first registration fails is never polled.
			if (addListener && configured) {
				listeners.add(provider);
			}
			return configured;
		} catch (final IOException e) {
			if (addListener) {
				provider.error("Unable to retreive configuration from register service.", e);
			}
		}
		return false;
	}

	/**
	 * Expects a root object whose first member is the server group; missing fields pass null,
	 * which leaves that setting unchanged.
	 */
	private boolean configure(final PollingConfigurationProvider provider, final String response) {
		try {
			JSONObject json = new JSONObject(response); // root
			final JSONArray names = json.names(); // root elements
			json = json.getJSONObject(names.get(0).toString()); // server group
			String mode = null;
			if (json.has("mode")) {
				mode = json.getString("mode");
			}
			String logLevel = null;
			if (json.has("logLevel")) {
				logLevel = json.getString("logLevel");
			}
			String logDest = null;
			if (json.has("logType")) {
				logDest = json.getString("logType");
			}
			String logFile = null;
			if (json.has("logFilePath")) {
				logFile = json.getString("logFilePath");
			}
			provider.setConfiguration(mode, logLevel, logDest, logFile);
			return true;
		} catch (final JSONException e) {
			provider.error("Register response was not valid json.", e);
		}
		return false;
	}

	/**
	 * Reports the applied mode, log level and destination back to the server; the file path is
	 * always sent as a placeholder.
	 */
	public void acknowledge(final PollingConfigurationProvider provider) {
		try {
			final StringBuilder serviceUrl = new StringBuilder(getServiceUrl(ACKNOWLEDGE, provider));
			serviceUrl.append("?mode=").append(provider.getVirtualizeModeName());
			serviceUrl.append("&logLevel=").append(Integer.toString(provider.getLogLevel()));
			serviceUrl.append("&logType=").append(provider.getLogDestinationType());
			serviceUrl.append("&logFilePath=").append("[NA]"); // path is not acknowledged
			HttpSender.sendAndReceive(serviceUrl.toString(), null, "text/plain");
		} catch (final IOException e) {
			provider.error("Error acknowledging configuration update.", e);
		}
	}

	private String getServiceUrl(final String service, final IConfigurationProvider provider) {
		String serviceUrl = provider.getVirtualizeServerUrl();
		if (!serviceUrl.endsWith("/")) {
			serviceUrl += '/';
		}
		serviceUrl += service;
		try {
			serviceUrl += URLEncoder.encode(provider.getGroupId(), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			provider.error("Unable to url encode groupId.", e);
		}
		return serviceUrl;
	}

}
