/*
 * Declares a single no-argument callback that receives no details of the change.
 */
package com.ellelia.xtest.preference.api;

public interface IPreferencesListener {
    void preferencesChanged();
}
