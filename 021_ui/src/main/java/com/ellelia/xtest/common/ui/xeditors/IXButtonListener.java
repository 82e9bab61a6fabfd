package com.ellelia.xtest.common.ui.xeditors;

/**
 * Listener for pressing button.
 *
 */
public interface IXButtonListener {

  /**
   * Method will be invoked when button will be pressed. All modifications to preference store
   * instance performed in this method should not set dirty flag. Returned value indicates if there
   * are changes which needs to be later stored.
   *
   * @return Value which is {@link IXButton#PERFORMED_CHANGES} when there have been change in
   * preference store data or <code>null</code> when there have not been changes.
   */
  public String changePressed();

}
