package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;

/**
 * Handles the action of closing all tree nodes within a node.
 */
public class CollapseAction extends AbstractTreeExpansionAction {
  
  public CollapseAction(ITreeViewer viewer) {
    super(viewer);
    setLabel(Messages.COLLAPSE_CHILDREN_ACTION_LABEL);        
    setImage(UCommonImageProvider.getInstance().getImage("actions/collapse.gif")); //$NON-NLS-1$
  }
  
  @Override
  protected void doRunAction(final Object[] aSelectedNodes) {
    // Level -1 is passed to the viewer to collapse all levels below the node.
    _viewer.collapseToLevel(aSelectedNodes[0], -1);
  }
}
