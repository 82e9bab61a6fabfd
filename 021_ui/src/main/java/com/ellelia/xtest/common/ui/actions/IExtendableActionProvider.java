/*
 * Action provider that lets callers add a menu item under a category name, with an option to
 * update the context menu at once.
 */
package com.ellelia.xtest.common.ui.actions;

public interface IExtendableActionProvider extends IActionProvider {

  public void addContextMenuAction( final IMenuItem action,
                                    final String sCategoryName,
                                    final boolean bUpdateContextMenu );
}
