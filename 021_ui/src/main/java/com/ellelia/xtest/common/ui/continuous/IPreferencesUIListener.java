/*
 * Callback invoked once a preferences dialog has closed.
 */
package com.ellelia.xtest.common.ui.continuous;

public interface IPreferencesUIListener {

  public void dialogClosed();
}
