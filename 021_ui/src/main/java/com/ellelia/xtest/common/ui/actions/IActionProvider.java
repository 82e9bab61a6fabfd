package com.ellelia.xtest.common.ui.actions;

/**
 * Gives the actions of a view (tree, table) for its current selection: context menu, toolbar,
 * menu, the open (double click) action and the global actions (copy, paste, ...).
 */
public interface IActionProvider {

  /**
   * Tells the provider about the new selection of the view.
   */
  void selectionChanged( Object[] aSelectedElements );

  /**
   * @return the items of the context menu, <code>null</code> if none
   */
  IMenuItem[] getContextMenuActions();

  /**
   * @return the items of the toolbar, <code>null</code> if none
   */
  IMenuItem[] getToolbarMenuActions();

  /**
   * @return the items of the view's menu, <code>null</code> if none
   */
  IMenuItem[] getMenuActions();

  /**
   * @return the action run on double click, <code>null</code> if none
   */
  IAction getOpenAction();

  /**
   * @param sActionId id of a global action (e.g. copy)
   * @return the action that handles it in this view, <code>null</code> if none
   */
  IAction getGlobalAction( String sActionId );
}
