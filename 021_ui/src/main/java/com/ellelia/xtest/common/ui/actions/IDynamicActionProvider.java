/*
 * Action provider that accepts listeners for changes to its action layout.
 */
package com.ellelia.xtest.common.ui.actions;

public interface IDynamicActionProvider extends IActionProvider {
  
  public void addActionLayoutChangedListener( IActionLayoutChangedListener listener );

}
