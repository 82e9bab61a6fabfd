package com.ellelia.xtest.common.ui.xeditors.page;

import com.ellelia.xtest.common.ui.xeditors.IXControl;

/**
 * Interface for handling and adding controls to application small and large
 * windows for controls pages
 */
public interface IXControlsPageUI {

  //------------------------------------------------------

  /**
   * Initialize UI and associate it with given page.
   * @param page owing control page
   * */
  public void initialize(XControlsPage page);

  //------------------------------------------------------

  /**
   * Add events listener which will be notified about UI events.
   * @param listener to add
   */
  public void setUIEventsListener(IPageUIEventsListener listener);

  //------------------------------------------------------

  /**
   * Add control to the UI.
   * @param control to add to UI
   */
  public void addControl(IXControl control);

  //++++++++++++++++++++++++++++++++++++++++++++++++++++++++

  /**
   * Remove control from the UI.
   * @param control to remove from UI
   */
  public void removeControl(IXControl control);

  //------------------------------------------------------

  /**
   * Display given <code>sMessage</code> as an error on UI.
   * @param sMessage to display on UI.
   */
  public void displayError(String sMessage);

  //+++++++++++++++++++++++++++++++++

  /**
   * Display given <code>sMessage</code> on UI.
   * @param sMessage to display on UI.
   */
  public void displayMessage(String sMessage);

  //------------------------------------------------------

  /**
   * Clear all messages from the UI.
   */
  public void clearMessage();


  /**
   * Clears any error messages.
   */
  public void clearErrorMessage();

  //------------------------------------------------------

  /**
   * Update valid state of UI elements (e.g. by enabling of disabling
   * buttons).
   * @param bValid state
   */
  public void updateValidState(boolean bValid);

  //------------------------------------------------------

  /**
   * Has the creation of the PageUI been disposed?
   * @return disposal status
   */
  public boolean isDisposed();
}
