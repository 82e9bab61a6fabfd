package com.ellelia.xtest.common.ui.actions;

/**
 * A separator in a menu, which starts the group of the actions of its category.
 */
public class ParasoftActionSeparator implements IActionSeparator {

  /**
   * Not final, because the category may be set again after construction.
   */
  private String _sCategoryName;

  public ParasoftActionSeparator( String sCategoryName ) {
    _sCategoryName = sCategoryName;
  }

  @Override
  public void setCategoryName( String sCategoryName ) {
    _sCategoryName = sCategoryName;
  }

  @Override
  public String getCategoryName() {
    return _sCategoryName;
  }
}
