package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.ui.xeditors.EditorItem;

/**
 * List item for ListChooserControl.
 * 
 */
public class ListChooserItem extends EditorItem {

  /**
   * Items are not removable unless created with the three-argument constructor.
   */
  private final boolean _bRemovable;

  /**
   * Constructor.
   *  
   * @param sId Id of the item.
   * @param sLabel Label of the item.
   */
  public ListChooserItem( String sId, String sLabel ) {
    // Defaults to not removable, so such an item keeps the remove button disabled once it is in
    // the chosen list.
    this( sId, sLabel, false);
  }

  /**
   * Constructor. 
   * 
   * @param sId Id of the item.
   * @param sLabel Label of the item.
   * @param bRemovable Flag indicating if given item can be removed from second column, or not.
   */
  public ListChooserItem( String sId, String sLabel, boolean bRemovable ) {
    super( sId, sLabel );
    _bRemovable = bRemovable;
  }

  /**
   * Checks if given item can be removed from the second column.
   * 
   * @return true if the item is removable, and false otherwise.
   */
  public boolean isRemovable() {
    return _bRemovable;
  }
}
