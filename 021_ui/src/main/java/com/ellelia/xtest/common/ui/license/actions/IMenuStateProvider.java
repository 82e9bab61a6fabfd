package com.ellelia.xtest.common.ui.license.actions;

/**
 * Checks if license menu should be enabled or not.
 */
public interface IMenuStateProvider {

  /**
   * Returns true if the menu item and the toolbar action should be enabled.
   * 
   * @return <code>true</code> if the menu should be enabled
   */
  public abstract boolean isMenuEnabled();

}
