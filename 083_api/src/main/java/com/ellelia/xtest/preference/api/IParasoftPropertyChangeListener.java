package com.ellelia.xtest.preference.api;

import java.util.EventListener;

/**
 * Notifies listeners of state changes to <code>IParasoftPreferenceStore</code>.
 * For example, when the value of a preference changes.
 * The required <code>propertyChange</code> method is invoked whenever the state of the
 * property changes.
 * @see IParasoftPropertiesGroupListener
 */
public interface IParasoftPropertyChangeListener extends EventListener {

  /**
   * Called when a property has changed as described by the event.
   *
   * @param event
   */
  public void propertyChange(ParasoftPropertyChangeEvent event);

}
