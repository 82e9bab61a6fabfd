package com.ellelia.xtest.common.events;

/**
 * Marker interface for event listeners.
 */
public interface IListener {

}
