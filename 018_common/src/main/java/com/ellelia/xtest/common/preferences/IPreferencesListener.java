package com.ellelia.xtest.common.preferences;

/**
 * Listens for general preferences changes.
 */
public interface IPreferencesListener {

   /** Notifies the listener that one or more preferences have changed. */
   public void preferencesChanged();
}
