package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.tree.ITreeViewer;

/**
 * Action that changes expansion state of a tree node
 */
public class ChangeExpandStateAction extends ParasoftSelectionAction{
  
  private ITreeViewer _viewer = null;
  
  /**
   * The viewer must not be null; run uses it without a check.
   */
  public ChangeExpandStateAction(ITreeViewer viewer) {
    _viewer= viewer;
  }
  
  @Override
  public void run() {
    Object[] aSelectedNodes= getSelection();
    if (aSelectedNodes == null) {
      return;
    }
    // only a single selected node is handled
    if (aSelectedNodes.length == 1) {
      // Toggles: an expanded node collapses fully, a collapsed one expands via doExpand.
      if (_viewer.isExpanded(aSelectedNodes[0])) {
        _viewer.collapse(aSelectedNodes[0]);
      } else {
        doExpand(aSelectedNodes[0]);
      }
    }
  }
  
  protected void doExpand(Object node) {
    _viewer.expandTillFork(node);
  }
  
}
