package com.ellelia.xtest.common.ui.actions;

/**
 * Action that starts disabled and is enabled again only when the subclass accepts the current
 * selection.
 */
public abstract class ParasoftEnableOnSelectionAction extends ParasoftSelectionAction {

  /**
   * Construct the action.
   */
  protected ParasoftEnableOnSelectionAction() {
    setEnabled( false );
  }

  /**
   * @param aSelectedObjects
   *        an array of selected objects
   */
  @Override
  public void selectionChanged( Object[] aSelectedObjects ) {
    super.selectionChanged( aSelectedObjects );
    // The superclass records the selection first, so calculateIsEnabled can inspect the new
    // selection.
    setEnabled( calculateIsEnabled() );
  }

  /**
   * The user should override this function. Returning true signals that the selection is valid.
   * Returning false signals that the action can not be performed on
   * the selection. In this case the action will be disabled.
   *
   * @return Returns true or false
   */
  protected abstract boolean calculateIsEnabled();

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isEnabled() {
    // Final so that subclasses steer enablement only through calculateIsEnabled.
    return super.isEnabled();
  }

}
