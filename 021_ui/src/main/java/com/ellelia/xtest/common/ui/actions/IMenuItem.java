package com.ellelia.xtest.common.ui.actions;

/**
 * Common base of actions, groups and separators, each placed in a category path.
 */
public interface IMenuItem {

  /**
   * Shared zero-length array to return instead of null when there are no items.
   */
  public static final IMenuItem[] EMPTY = new IMenuItem[ 0 ];

  /**
   * Set the category name of this item.
   * @param sCategoryName relative path of the item - "/" instead of plain name 
   * indicates the root directory.
   */
  public void setCategoryName( final String sCategoryName );

  /**
   * Return the category name of this item.
   * @return relative path of the item.
   */
  public String getCategoryName();

}
