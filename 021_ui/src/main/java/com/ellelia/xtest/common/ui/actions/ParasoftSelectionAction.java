package com.ellelia.xtest.common.ui.actions;

/**
 * An action that works on the current selection of its view; the view tells it about every
 * selection change.
 */
public abstract class ParasoftSelectionAction extends ParasoftAction
  implements IActionSelectionChangeListener, IActionVisible {

  /**
   * Never null: a null selection is stored as an empty array. getSelection and getSingleSelection
   * therefore need no check.
   */
  private Object[] _aSelection = new Object[0];

  protected ParasoftSelectionAction() {
    super();
  }

  @Override
  public void selectionChanged( Object[] aSelectedElements ) {
    _aSelection = aSelectedElements != null ? aSelectedElements : new Object[0];
  }

  /**
   * @return the selected elements, empty if nothing is selected
   */
  protected Object[] getSelection() {
    return _aSelection;
  }

  /**
   * @return the selected element if exactly one is selected, else <code>null</code>
   */
  protected Object getSingleSelection() {
    // Null for an empty selection and for two or more elements.
    return _aSelection.length == 1 ? _aSelection[0] : null;
  }

  /**
   * @return <code>true</code> if the action is shown for the current selection
   */
  @Override
  public boolean isVisible() {
    return true;
  }
}
