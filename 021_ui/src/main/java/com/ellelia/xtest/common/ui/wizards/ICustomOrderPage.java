package com.ellelia.xtest.common.ui.wizards;

/**
 *  Interface of classes defining order of pages in a finite state machine.
 */
public interface ICustomOrderPage {
  /**
   * Returns ID of the page which should follow this one.
   * @return next page ID
   */
  String getNextPageId();

  /**
   * This method is used to implement wizards with variable state path depending on the user
   * choices.
   * @return previous page ID
   */
   String getPreviousPageId();
}
