/*
 * Expands the one selected node by passing level -1 to the tree viewer's expandToLevel; the base
 * class calls doRunAction only when exactly one node is selected.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;

public class ExpandAllAction extends AbstractTreeExpansionAction {

  public ExpandAllAction(ITreeViewer viewer) {
    super(viewer);
    setLabel(Messages.EXPAND_ALL_ACTION_LABEL);        
    setImage(UCommonImageProvider.getInstance().getImage("actions/expand_all.gif")); //$NON-NLS-1$
  }

  @Override
  protected void doRunAction(Object[] aSelectedNodes) {
    _viewer.expandToLevel(aSelectedNodes[0], -1);
  }
  
}
