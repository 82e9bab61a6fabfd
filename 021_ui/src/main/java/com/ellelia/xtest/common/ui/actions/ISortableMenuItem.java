package com.ellelia.xtest.common.ui.actions;

/**
 * Implementers of this class are inteded to support sorting in the menu.
 */
public interface ISortableMenuItem extends IMenuItem {
  /**
   * @return This menu item's order. Used for sorting in the menu.
   */
  public int getOrder();
}
