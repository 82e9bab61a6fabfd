package com.ellelia.xtest.lic.client.ui.preferences;

/**
 * Provides information about UI state to setup and validate context of the dialog
 */
interface IUIStateProvider {
  /**
   * Tells whether the dialog's UI has already been disposed.
   */
  boolean isDisposed ();

  /**
   * Asks the dialog to validate its current input again.
   */
  void requestValidation ();
}
