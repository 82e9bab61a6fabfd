package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;

import java.util.List;

/**
 * List of items. In SWT world this is {@link org.eclipse.swt.widgets.List}, in Swing
 * javax.swing.JList.
 *
 */
public interface IXList extends IXControl {

  /**
   * Sets the items in this list. Each item is characterized as a pair of value and description. This
   * value is used as data, while description is used for showing on the list control.
   *
   * @param items List of items.
   */
  public void setItems( List<EditorItem> items );

  /**
   * Gets all items in this list.
   *
   * @return Items in list.
   */
  public List<EditorItem> getItems();

  /**
   * Allows to select multiple items in this list.
   *
   * @param multiSelection If <code>true</code> allows multiple selection.
   */
  public void setMultiSelection( boolean multiSelection );

  /**
   * Returns selection of list.
   *
   * @return Selection labels of list items.
   */
  public String[] getSelection();

  /**
   * Returns selection of list.
   *
   * @return Selection indices of list items which are selected. When no items are selected empty
   * arrays is returned.
   */
  public int[] getSelectionIndices();

  /**
   * Sets selection for this list.
   *
   * @param names Labels for items which should be selected.
   */
  public void setSelection( String[] names );

  /**
   * Sets selection for this list base on indices of item to select. Others selections are
   * cancelled.
   *
   * @param indices Indices of items which should be selected.
   */
  public void setSelection( int[] indices );

  /**
   * Adds selection listener for this list.
   *
   * @param listener Listener to add.
   */
  void addSelectionListener( ISelectionChangedListener listener );

  /**
   * Removes selection listener from this list.
   *
   * @param listener Listener to remove.
   */
  void removeSelectionListener( ISelectionChangedListener listener );
}
