package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.images.IXTestImage;

/**
 * Interface to button control.
 *
 */
public interface IXButton extends IXControl {

  /**
   * This id should be used as a return from {@link IXButtonListener#changePressed()} to indicate change of
   * settings.
   */
  public static final String PERFORMED_CHANGES = "PERFORMED_CHANGES";

  /**
   * Registers given listener for pressing button. There can be only one listener for button to
   * simulate behavior of AWT button. If previous listener is registered it is overwritten by new
   * one.
   *
   * @param listener Listener to register.
   */
  void registerButtonListener( IXButtonListener listener );

  /**
   * Sets image on this button.
   * 
   * @param img Image which should be placed on this button.
   */
  void setImage(IXTestImage img);
}
