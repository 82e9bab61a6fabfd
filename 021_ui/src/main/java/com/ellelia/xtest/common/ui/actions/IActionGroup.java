package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.images.IXTestImage;

/**
 * A generic group of actions. Implementation of this class determines if the
 * group will be displayed as a menu.
 */
public interface IActionGroup extends IMenuItem {

  /**
   * @return list of actions in the group
   */
  public IMenuItem[] getActions();

  /**
   * @return short description of the group
   */
  public String getLabel ();

  /**
   * @return icon for the group
   */
  public IXTestImage getImage();

  /**
   * @return <code>true</code> if the group will be created dynamically
   */
  public boolean isDynamic();

  /**
   * @return <code>true</code> if all previous dynamic menu items will be removed 
   */
  public boolean isRemoveAllWhenShown();

  /**
   * @return <code>true</code> if the group will contain heavy data and 
   * should be loaded only when needed
   */
  public boolean isHeavy();

}
