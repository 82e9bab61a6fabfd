package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;

import java.util.List;

/**
 * Combo box control.
 *
 */
public interface IXComboBox extends IXEditor {

  /**
   * Sets whether the combobox is editable.
   * @param editable true sets editable combobox
   */
  void setEditable( boolean editable );

  /**
   * Sets the editor items to the given values. The value are used for showing on UI,
   * but they are also used to provide default values for items themselves.
   * Note! this method try to keep previous selection. If after setting items new ones
   * not contains previous selection then first item is selected.
   *
   * @param values Values that should set as combo box values.
   */
  void setItems( String[] values );

  /**
   * Sets the combo box items.
   *
   * @param items Items to set in combo box.
   */
  void setItems( List<EditorItem> items );

  /**
   * Gets items list.
   *
   * @return Items list.
   */
  public List<EditorItem> getItems();

  /**
   * Gets currently selected value. Returns either value that user typed (if control is editable)
   * or currently selected value from list.
   *
   * @return If control is editable returns value which user typed into control's text box otherwise
   * returns value from selected list item.
   */
  public String getSelected();

  /**
   * Sets selected value for this control. If new value does not exists on list of values, then
   * new value will not be added to combo box and no value will be selected.
   * 
   * When used with an editable combo box, this method allows any String value.<br>
   * Note that, for editable combo boxes, this method will edit the ComboBox content.
   * 
   * @param newValue The new selected value.
   */
  public void setSelected( String newValue );

  /**
   * Selects the item with the specified index.
   * 
   * @param index the index of the item to set as the current selection, or {@code -1} to unselect any item
   */
  public void setSelectedIndex( int index );

  /**
   * Returns the currently selected index.
   * 
   * @return the currently selected index or {@code -1} if no item has been selected
   */
  public int getSelectedIndex();

  /**
   * Adds listener for changes in selection.
   *
   * @param listener Listener which will be informed about changes in selection.
   */
  void addSelectionListener( ISelectionChangedListener listener );

  /**
   * Removes listener for changes in selection.
   *
   * @param listener Listener which will be informed about changes in selection.
   */
  void removeSelectionListener( ISelectionChangedListener listener );
}
