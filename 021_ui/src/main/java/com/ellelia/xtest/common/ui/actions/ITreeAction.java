package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.tree.ITreeViewer;

/**
 * Action that works on a tree viewer assigned before it runs.
 */
public interface ITreeAction extends IAction {

  /**
   * Sets the tree viewer that action is working on.
   * @param treeViewer tree viewer
   */
  public void setTreeViewer( ITreeViewer treeViewer );

  /**
   * @return tree viewer that is working on
   */
  public ITreeViewer getTreeViewer();

}
