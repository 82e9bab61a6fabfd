package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.tree.ITreeContentProvider;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;

/**
 * Base class for actions that expand or collapse tree. 
 */
public abstract class AbstractTreeExpansionAction extends ParasoftSelectionAction implements IAction{
  protected final ITreeViewer _viewer;

  public AbstractTreeExpansionAction(ITreeViewer viewer) {
    _viewer = viewer;
  }
  
  @Override
  public void run() {
    Object[] aSelectedNodes= getSelection();
    // Runs only with exactly one selected node; zero or several nodes do nothing.
    if (aSelectedNodes == null) {
      return;
    }
    // only a single selected node is handled
    if (aSelectedNodes.length == 1) {
      doRunAction(aSelectedNodes);
    }
  }
  
  /**
   * Visible only when a single node with children is selected.
   */
  @Override
  public boolean isVisible() {
    Object[] aSelectedElements= getSelection();
    // Hidden unless exactly one node is selected.
    if (aSelectedElements == null || aSelectedElements.length != 1) {
      return false;
    }
    ITreeContentProvider provider= _viewer.getContentProvider();
    // A viewer without a content provider hides the action instead of throwing.
    if (provider == null) {
      Logger.getLogger().error("Content provider detected as null."); //$NON-NLS-1$
      return false;
    }    
    return provider.hasChildren(aSelectedElements[0]);
  }
  
  /**
   * Executes the action.
   * @param aSelectedNodes node at which the action is to be performed
   */
  protected abstract void doRunAction(final Object[] aSelectedNodes);
  
}
