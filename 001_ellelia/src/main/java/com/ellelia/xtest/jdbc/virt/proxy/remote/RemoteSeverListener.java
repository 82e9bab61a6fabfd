/*
 * Process-wide registry, reached through INSTANCE, that shares one JmsSubscriberResource among all
 * providers using the same server URL and group ID. The first provider for a pair creates the
 * resource and starts its background registration. Later providers join that resource and trigger
 * registration again. All access to the nested map goes through the two synchronized methods.
 */
package com.ellelia.xtest.jdbc.virt.proxy.remote;

import com.ellelia.xtest.jdbc.virt.proxy.AbstractRemoteConfigurationProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to register remote listeners with Virtualize servers
 */
public final class RemoteSeverListener {
	public final static RemoteSeverListener INSTANCE = new RemoteSeverListener();
	
	/**
	 * The outer key is the server URL and the inner key is the group ID; no entry is ever removed,
	 * so a resource stays cached after its last provider leaves.
	 */
	private Map<String, /*server*/Map<String, /*groupId*/JmsSubscriberResource>> listeners = new HashMap<String, Map<String,JmsSubscriberResource>>();
	
	private RemoteSeverListener() {
		super();
	}
	
	public synchronized void registerListener(AbstractRemoteConfigurationProvider listen, String virtualizeServerUrl, String groupId) {
		listen.debug("Registering listener groupId=" + groupId + " server=" + virtualizeServerUrl, "registerListener", this);
		
		// try to find by server URL
		Map<String,JmsSubscriberResource> map = listeners.get(virtualizeServerUrl);
		
		// create the map
		if (map == null) {
			map = new HashMap<String, JmsSubscriberResource>();
			listen.debug("Creating map for server=" + virtualizeServerUrl, "registerListener", this);
			listeners.put(virtualizeServerUrl, map);
		}
		
		// try to find by group ID
		JmsSubscriberResource mqListen = map.get(groupId);
		
		// already exists
		if (mqListen != null) {
			listen.debug("Adding to existing JmsSubscriberResource for groupId=" + groupId + " server=" + virtualizeServerUrl, "registerListener", this);
			mqListen.add(listen);
			// The publisher may still be null if the first registration thread has not finished,
			// in which case register sends nothing.
			mqListen.register();
			return;
		}
		
		// create and register
		listen.debug("Creating JmsSubscriberResource groupId=" + groupId + " server=" + virtualizeServerUrl, "registerListener", this);
		mqListen = new JmsSubscriberResource(groupId, listen);
		// Registration starts before the resource is stored, but both steps run under the lock, so
		// no other caller sees the pair without its resource.
		mqListen.registerListener(virtualizeServerUrl, groupId);
		map.put(groupId, mqListen);
	}
	
	public synchronized void unregister(AbstractRemoteConfigurationProvider listen, String virtualizeServerUrl, String groupId) {
		listen.debug("Finding server map for groupId=" + groupId + " server=" + virtualizeServerUrl, "unregister", this);
		Map<String,JmsSubscriberResource> map = listeners.get(virtualizeServerUrl);
		if (map == null) {
			return;
		}
		listen.debug("Finding JmsSubscriberResource for groupId=" + groupId + " server=" + virtualizeServerUrl, "unregister", this);
		JmsSubscriberResource l = map.get(groupId);
		if (l == null) {
			return;
		}
		listen.debug("Removing listener for groupId=" + groupId + " server=" + virtualizeServerUrl, "unregister", this);
		// Only detaches the provider; the subscription and the map entry remain, and later
		// configuration pushes to a resource with no providers return at once.
		l.remove(listen);
	}
}
