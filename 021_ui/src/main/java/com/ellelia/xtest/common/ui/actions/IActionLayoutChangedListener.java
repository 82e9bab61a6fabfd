/*
 * Callback invoked when the layout of a provider's actions changes.
 */
package com.ellelia.xtest.common.ui.actions;

public interface IActionLayoutChangedListener {

  public void actionsLayoutChanged();

}
