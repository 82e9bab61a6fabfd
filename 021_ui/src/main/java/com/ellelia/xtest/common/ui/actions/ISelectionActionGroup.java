/*
 * Action group that reacts to selection changes and exposes its own selection actions and
 * visibility.
 */
package com.ellelia.xtest.common.ui.actions;

public interface ISelectionActionGroup extends IActionSelectionChangeListener, IActionGroup {

  public IMenuItem[] getSelectionActions();

  public boolean isVisible();

}
