/*
 * Expands the single selected node to a configurable level through the tree viewer; visibility and
 * the single-node check come from AbstractTreeExpansionAction.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;

/**
 * Handles the action of opening all tree nodes within a node.
 */
public class ExpandAction extends AbstractTreeExpansionAction {
  
  /**
   * Starts at -1, the same level ExpandAllAction passes, so the two actions behave alike until
   * setExpandLevel changes it.
   */
  private int _expandLevel = -1;
  
  public ExpandAction(ITreeViewer viewer) {
    super(viewer);
    setLabel(Messages.EXPAND_CHILDREN_ACTION_LABEL);        
    setImage(UCommonImageProvider.getInstance().getImage("actions/expand.gif")); //$NON-NLS-1$
  }

  protected int getExpandLevel() {
    return _expandLevel;
  }

  public void setExpandLevel(int expandLevel) {
    this._expandLevel = expandLevel;
  }

  @Override
  protected void doRunAction(final Object[] aSelectedNodes) {
    _viewer.expandToLevel(aSelectedNodes[0], _expandLevel);
  }

}
