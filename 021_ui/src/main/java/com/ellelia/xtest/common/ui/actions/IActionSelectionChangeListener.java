package com.ellelia.xtest.common.ui.actions;

/**
 * Implementers of this class can be notified on selection change.
 */
public interface IActionSelectionChangeListener {

  /**
   * The array holds the currently selected elements and may be empty.
   */
  public void selectionChanged( Object[] selectedElements );

}
