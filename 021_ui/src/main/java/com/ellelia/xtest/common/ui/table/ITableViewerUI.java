package com.ellelia.xtest.common.ui.table;

import com.ellelia.xtest.common.ui.actions.IAction;
import com.ellelia.xtest.common.ui.selection.ISelection;
import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;

/**
 * The table shown by the toolkit backend for a table viewer.
 */
public interface ITableViewerUI {

  /**
   * These listeners are told when the selection of the shown table changes.
   */
  void addSelectionChangedListener( ISelectionChangedListener listener );

  void removeSelectionChangedListener( ISelectionChangedListener listener );

  ISelection getSelection();

  void setSelection( ISelection selection );

  /**
   * Shows the rows of the model again.
   */
  void refresh();

  IAction getDoubleClickAction();

  void setDoubleClickAction( IAction action );
}
