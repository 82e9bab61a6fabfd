/*
 * Keeps one messaging subscription for a group ID and passes each configuration push on to every
 * provider registered for that group. registerListener starts a daemon thread that creates the
 * subscriber and the publisher, with this object as the listener. configurationChanged copies the
 * mode and log settings into each provider, then acknowledges through the publisher once
 * registration has finished or the wait has timed out. The provider the map returns first also
 * serves as the logger, so messages go to the standard streams when the map is empty.
 */
package com.ellelia.xtest.jdbc.virt.proxy.remote;

import com.ellelia.virtualize.config.JMSPublisher;
import com.ellelia.virtualize.config.JMSSubscriber;
import com.ellelia.virtualize.config.VirtualizeConfiguration;
import com.ellelia.virtualize.config.VirtualizeConfigurationListener;
import com.ellelia.xtest.jdbc.virt.driver.ActivemqLoader;
import com.ellelia.xtest.jdbc.virt.proxy.AbstractRemoteConfigurationProvider;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Manages a remote listener
 */
public class JmsSubscriberResource extends VirtualizeConfigurationListener {
	/**
	 * Static and shared by every instance, and read when a registration thread runs; when both
	 * this field and JUNIT_GROUP_URL are set, the REST calls are used instead of the server URL.
	 */
	private static String JUNIT_LISTENER_URL = null;
	private static String JUNIT_GROUP_URL = null;
	
	private JMSSubscriber subscriber = null;
	/**
	 * Written by the registration thread and read from other threads, hence volatile; it stays
	 * null until registration succeeds, and register and configurationChanged skip the server call
	 * while it is null.
	 */
	private volatile JMSPublisher publisher = null;
	/** Counted down once the registration has returned the publisher (or failed). */
	private final CountDownLatch registered = new CountDownLatch(1);
	private final String groupId;
	/**
	 * Keyed by System.identityHashCode, so equal but distinct providers get separate entries;
	 * putIfAbsent keeps the existing provider when two hash codes collide.
	 */
	private ConcurrentMap<Integer, AbstractRemoteConfigurationProvider> listeners = new ConcurrentHashMap<Integer, AbstractRemoteConfigurationProvider>();
	
	public JmsSubscriberResource(String groupId,
			AbstractRemoteConfigurationProvider provider) {
		this.groupId = groupId;
		add(provider);
	}
	
	public void add(AbstractRemoteConfigurationProvider provider) {
		listeners.putIfAbsent(System.identityHashCode(provider), provider);
		debug("Listener added.", "add");
	}
	
	public void remove(AbstractRemoteConfigurationProvider provider) {
		listeners.remove(System.identityHashCode(provider));
		debug("Listener removed.", "remove");
	}
	
	/**
	 * Sends the group ID to the server again when a provider joins an existing resource; it sends
	 * nothing while the background registration has not yet set the publisher.
	 */
	public void register() {
		if (publisher != null) {
			debug("Registering with Virtualize.", "register");
			
			// tell server about group ID
			publisher.registerWithVirtualize(groupId, getLogger());
		}
	}
	
	private void debug(String message, String method) {
		AbstractRemoteConfigurationProvider logger = getLogger();
		if (logger == null) {
			System.err.println(getClass().getName() + ": Missing configuration to perform logging.");
		}
		else {
			logger.debug(message, method, this);
		}	
	}
	
	/**
	 * Returns at once; the thread sets the subscriber and publisher later and releases the latch
	 * whether registration succeeds or throws.
	 */
	protected void registerListener(String virtualizeServerUrl, final String groupId) {
		info("Starting remote listener on: " + virtualizeServerUrl + " for: " + groupId);
		
		// run in own thread
		Thread runner = new Thread() {
			public void run() {
				try {
					AbstractRemoteConfigurationProvider logger = getLogger();
					VirtualizeConfiguration virtConfig = new VirtualizeConfiguration(new ActivemqLoader(getLogger()));
					
					if (JUNIT_LISTENER_URL != null && JUNIT_GROUP_URL != null) {
						subscriber = virtConfig.registerRESTListener(JUNIT_LISTENER_URL, groupId, JmsSubscriberResource.this, logger);
						publisher = virtConfig.registerRESTGroupId(JUNIT_GROUP_URL, groupId, logger);
					}
					else {
						info("Starting registration subscriber.");
						subscriber = virtConfig.registerListener(virtualizeServerUrl, groupId, JmsSubscriberResource.this, logger);
						info("Publishing registration to virtualize server.");
						publisher = virtConfig.registerGroupId(virtualizeServerUrl, groupId, logger);
					}
				}
				catch (Throwable t) {
					error(t.getMessage(), t);
				}
				finally {
					registered.countDown();
				}
			}
		};
		// A daemon thread, so a pending registration does not keep the JVM alive.
		runner.setDaemon(true);
		runner.start();
	}
	
	@Override
	public void configurationChanged(Map<String, String> configuration) {
		if (listeners.isEmpty()) {
			return;
		}
		
		String mode = configuration.get("virtualizeMode");
		String logLevel = configuration.get("logLevel");
		String logDest = configuration.get("logDestinationType");
		String logFile = configuration.get("logFilePath");
		
		if (listeners.isEmpty()) {
			return;
		}
		
		debug("Updating " + listeners.values().size() + " listener(s) with configuration.", "configurationChanged");
		
		for (AbstractRemoteConfigurationProvider p : listeners.values()) {
			p.updateConfiguration(mode, logLevel, logDest, logFile);
		}
		
		// acknowledge with Virtualize; the server's answer to the registration can come before
		// registerGroupId has returned the publisher
		try {
			// Waits at most 30 seconds; after a timeout or an interrupt, the acknowledgement is
			// still sent if the publisher has been set in the meantime, and the interrupt flag is
			// restored for the caller.
			registered.await(30, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (publisher != null) {
			publisher.acknowledge(groupId, mode, logLevel, logDest, logFile, getLogger()); 
		}
	}
	
	/**
	 * Unsubscribes when the object is garbage collected; any failure is swallowed so that
	 * super.finalize still runs.
	 */
	public void finalize() throws Throwable {
		try {
			if (subscriber != null) {
				subscriber.unsubscribe();
				subscriber = null;
			}	
		}
		catch (Throwable t) {
			// ignore
		}
		finally {
			super.finalize();
		}
	}
	
	private void info(String message) {
		AbstractRemoteConfigurationProvider logger = getLogger();
		if (logger == null) {
			System.err.println(getClass().getName() + ": Missing configuration to perform logging.");
			System.out.println(message);
		}
		else {
			logger.info(message);
		}
	}
	
	private void error(String message, Throwable t) {
		AbstractRemoteConfigurationProvider logger = getLogger();
		if (logger == null) {
			System.err.println(getClass().getName() + ": Missing configuration to perform logging.");
			System.out.println("ERROR: " + message);
			t.printStackTrace();
		}
		else {
			logger.error(message, t);
		}
	}
	
	/**
	 * Returns whichever provider the map iterates first, so the logger can change as providers are
	 * added or removed.
	 */
	private AbstractRemoteConfigurationProvider getLogger() {
		Collection<AbstractRemoteConfigurationProvider> values = listeners.values();
		if (values.isEmpty()) {
			System.err.println(getClass().getName() + ": Missing configuration to perform logging.");
			return null;
		}
		else {
			return values.iterator().next();
		}
	}
	
	public static void setJunitListenerURL(String url) {
		JUNIT_LISTENER_URL = url;
	}

	public static void setJunitGroupURL(String url) {
		JUNIT_GROUP_URL = url;
	}
}
