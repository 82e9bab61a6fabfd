package com.ellelia.xtest.common.ui.actions;

/**
 * Action with checked status. If the action is checked its icon should change to selected icon.
 */
public interface IToggleAction extends IAction {

  /**
   * Property name reported when the checked state changes.
   */
  static final String CHECKED = "checked";

  public boolean isChecked();


}
