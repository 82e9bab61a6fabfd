/*
 * Wraps a tree viewer showing a test run's flow, wiring its label and content providers to the
 * shared page data manager and turning viewer selection into FlowTreeNode arrays for one external
 * listener. Tree updates are posted to the UI thread, and each queued task first checks whether
 * the panel or viewer has been disposed. While rebuildTree replaces the input it raises a flag so
 * the selection listener drops the events this causes. Double-clicking a node runs whatever open
 * action the provider offers at that moment.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.ui.IMouseListener;
import com.ellelia.xtest.common.ui.MouseEvent;
import com.ellelia.xtest.common.ui.actions.IAction;
import com.ellelia.xtest.common.ui.actions.IActionProvider;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;
import com.ellelia.xtest.common.ui.selection.SelectionChangedEvent;
import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.common.ui.xeditors.IXTree;

/**
 * Panel showing the test execution flow tree.
 */
class FlowPanel implements IXTree.IXTreeLoader {
   /**
    * Event fired when tree selection changes.
    */
   class FlowPanelSelectionChangedEvent extends SelectionChangedEvent {
      /**
       * The same array that is passed to the base event as its selection.
       */
      private final FlowTreeNode[] _context;

      /**
       * Creates new instance.
       *
       * @param flowPanel panel with tree where selection changed
       */
      public FlowPanelSelectionChangedEvent(FlowPanel flowPanel, FlowTreeNode[] context) {
         super(flowPanel, context);
         _context = context;
      }

      /**
       * Nodes selected in the tree.
       */
      public FlowTreeNode[] getContext() {
         return _context;
      }
   }

   private final ITreeViewer _flowTree;
   /**
    * Only one listener is kept; a later setter call replaces it, and null stops forwarding.
    */
   private ISelectionChangedListener _treeSelectionListener = null;
   /**
    * Set by dispose and checked together with the viewer's own disposed state before queued work
    * touches the tree.
    */
   private boolean _bDisposed = false;
   /**
    * True only inside rebuildTree's UI task, while setInput and setSelection may fire selection
    * events that must not reach the listener.
    */
   private boolean _bRebuilding = false;

   /**
    * Creates actual tree.
    *
    * @param tree STC tree
    * @param dataManager holder of calls data
    * @param actionProvider provider of double click action
    */
   FlowPanel(IXTree<ITreeViewer> tree, PageDataManager dataManager,
             final IActionProvider actionProvider)
   {
      _flowTree = tree.getTreeViewer();
      // Multiple selection is allowed, so the listener receives arrays of any length, including
      // zero.
      tree.setSingleSelectionMode(false);
      tree.setExpandOnDoubleClick(false);
      // The panel is its own loader, but load and store do nothing.
      tree.setLoader(this);

      _flowTree.setLabelProvider(new TestFlowTreeLabelProvider(dataManager));
      _flowTree.setContentProvider(new TestFlowTreeContentProvider(dataManager));
      _flowTree.addSelectionListener(new ISelectionChangedListener() {
         private Object[] _lastSelection = NO_SELECTION;

         public void selectionChanged(SelectionChangedEvent event) {
            if (_bRebuilding) {
               return;
            }

            Object[] newSelection = null;
            newSelection = event.getSelection().getSelectedElementsArray();
            _lastSelection = newSelection;

            // Every selected element is cast to FlowTreeNode, so the content provider must supply
            // only such nodes.
            FlowTreeNode[] context = new FlowTreeNode[_lastSelection.length];
            for (int i = 0; i < context.length; i++) {
               context[i] = (FlowTreeNode)_lastSelection[i];
            }

            if (_treeSelectionListener != null) {
               _treeSelectionListener.selectionChanged(new FlowPanelSelectionChangedEvent(FlowPanel.this,
                                                                                          context));
            }
         }
      });

      //setup double click behavior on each node
      tree.getTreeViewer().addMouseListener(new IMouseListener() {
         public void mouseDoubleClick(MouseEvent event) {
            // The action is fetched on each double click, and a null from the provider means the
            // click is ignored.
            IAction openAction = actionProvider.getOpenAction();
            if (openAction == null) {
               return;
            }

            openAction.run();
         }

         public void mouseDown(MouseEvent event) {
         }

         public void mouseUp(MouseEvent event) {
         }
      });
   }

   /**
    * Sets listener of events fired when tree selection chages.
    */
   void setTreeSelectionListener(ISelectionChangedListener treeSelectionListener) {
      _treeSelectionListener = treeSelectionListener;
   }

   /**
    * Checks if this panel has content of last test run.
    */
   boolean hasData() {
      // Any non-null input counts here, while getInput returns null for inputs that are not
      // JUnitRunInputData.
      if (_flowTree.getInput() != null) {
         return true;
      }

      return false;
   }

   JUnitRunInputData getInput() {
      Object input = _flowTree.getInput();
      if (input instanceof JUnitRunInputData) {
         return (JUnitRunInputData)input;
      }

      return null;
   }

   /**
    * Reveals given node, optionally expanding it till the first fork.
    */
   void revealForFocus(FlowTreeNode node, boolean bTillFork) {
      // The parent is revealed first, then the node itself.
      _flowTree.reveal(node.getParent());
      _flowTree.reveal(node);
      if (bTillFork) {
         _flowTree.expandTillFork(node);
      }
   }

   void refreshTree() {
      refreshTree(null);
   }

   void refreshTree(SafeRunnable postRefreshAction) {
      boolean bHasPostAction = postRefreshAction != null;
      // The flag passed is true only when a post action exists, and that action is queued after
      // the refresh task.
      UUIApplication.get().runInUIThread(bHasPostAction, new SafeRunnable() {
         @Override
         protected void runImpl() {
            if (_bDisposed || _flowTree.isDisposed()) {
               return;
            }

            _flowTree.refresh();
         }
      });

      if (bHasPostAction) {
         UUIApplication.get().runInUIThread(false, postRefreshAction);
      }
   }

   void rebuildTree(final JUnitRunInputData data) {
      UUIApplication.get().runInUIThread(false, new SafeRunnable() {
         @Override
         protected void runImpl() {
            if (_bDisposed || _flowTree.isDisposed()) {
               return;
            }

            _bRebuilding = true;
            try {
               _flowTree.setInput(data);
               // Clears the previous selection; the rebuild flag keeps the resulting empty
               // selection from being forwarded.
               _flowTree.setSelection(NO_SELECTION);
               _flowTree.refresh();
               Object[] roots = _flowTree.getContentProvider().getElements(data);
               // Only the first root is auto-expanded, and only when the content provider returns
               // any roots.
               if (!UArrays.isEmpty(roots)) {
                  _flowTree.expandTillFork(roots[0]);
               }
            } finally {
               // Reset in finally so that an exception during the rebuild cannot leave selection
               // forwarding switched off.
               _bRebuilding = false;
            }
         }
      });
   }

   void dispose() {
      // Only marks the panel; queued tasks see the flag and return without touching the tree.
      _bDisposed = true;
   }

   public void load(IXTree<?> tree, boolean bDefaults) {
   }

   public void store(IXTree<?> tree) {
   }

   private static final Object[] NO_SELECTION = new Object[0];
}
