package com.ellelia.xtest.common.ui.xeditors.page;

import java.util.EventListener;

/**
 * Every button callback and the visibility callback must be implemented; XControlsPage registers
 * itself as this listener in setPreferencePageUI.
 */
public interface IPageUIEventsListener extends EventListener {

  /**
   * Invoked when the Ok button is pressed.
   */
  void okIsPressed();

  /**
   * Invoked when the Apply button is pressed.
   */
  void applyIsPressed();

  /**
   * Invoked when the Cancel button is pressed.
   */
  void cancelIsPressed();


  /**
   * Invoked when the Default button is pressed.
   */
  void restoreDefaultsIsPressed();

  /**
   * Invoked when page visibility changes.
   * 
   * @param bVisible <code>true</code> when the page becomes visible,
   *          <code>false</code> when it becomes hidden.
   */
  void visibilityChanged( boolean bVisible );

}
