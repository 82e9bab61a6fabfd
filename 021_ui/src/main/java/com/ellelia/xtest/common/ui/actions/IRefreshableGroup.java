package com.ellelia.xtest.common.ui.actions;

/**
 * Implemented by groups that cache their generated actions.
 */
public interface IRefreshableGroup {

  /**
   * Group is expected to remove cached actions.
   * Call of this method does not mean that the group menu is refreshed.
   */
  public void resetCache(); 

}
