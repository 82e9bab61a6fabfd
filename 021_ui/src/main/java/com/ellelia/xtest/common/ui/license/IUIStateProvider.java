package com.ellelia.xtest.common.ui.license;

/**
 * Lets the page report its disposal and request validation.
 */
interface IUIStateProvider {

  /**
   * Check if underlying UI object is disposed
   */
  boolean isDisposed();

  /**
   * Call in case changes in the page that requires validation and synchronize state of apply button
   */
  void requestValidation();
}
