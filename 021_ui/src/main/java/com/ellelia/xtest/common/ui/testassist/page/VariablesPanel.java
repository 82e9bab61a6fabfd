/*
 * Builds and maintains the Variables tab: a page book holding a single-selection tree of variables
 * for one method call, plus a message page shown when there is nothing to list. refresh with a
 * context sets the tree input to that call, then picks the page according to whether the content
 * provider yields any root elements. The no-argument refresh only redraws the current input. Both
 * kinds of update are posted to the UI thread and skipped once dispose has set the flag or the
 * viewer is disposed.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.tree.ITreeContentProvider;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXPageBookContainer;
import com.ellelia.xtest.common.ui.xeditors.IXTree;

class VariablesPanel {

   private final IXEditorsFactory _xEditorsFactory;

   /**
    * Set by dispose; queued updates check it so they do nothing after disposal.
    */
   private boolean _bDisposed = false;
   private final IXContainer _variablesContainer;
   private final IXPageBookContainer _pageBook;
   private final IXTree<ITreeViewer> _variablesTree;
   private final ITreeViewer _treeViewer;

   private static final String TREE_CONTAINER_ID = "variablesTreeContainer";
   private static final String MSG_CONTAINER_ID = "variablesMsgContainer";

   VariablesPanel( IXContainer variablesContainer, IXEditorsFactory xEditorsFactory, PageDataManager dataManager ) {
      _xEditorsFactory = xEditorsFactory;
      _variablesContainer = variablesContainer;
      _pageBook = _xEditorsFactory.createPageBookContainer( "variablesPageBook" );
      _pageBook.setGrabHorizontalSpace( true );
      _pageBook.setGrabVerticalSpace( true );
      IXContainer treeContainer = _xEditorsFactory.createContainer( TREE_CONTAINER_ID, null );
      treeContainer.setGrabHorizontalSpace( true );
      treeContainer.setGrabVerticalSpace( true );
      _variablesTree = _xEditorsFactory.createTree( "variablesTree" );
      // Single selection matches the focus action, which works from one selected node.
      _variablesTree.setSingleSelectionMode( true );
      _variablesTree.setExpandOnDoubleClick( true );
      _variablesTree.setActionProvider( new VariablesTreeActionProvider() );
      _treeViewer = _variablesTree.getTreeViewer();
      // The label provider gets the shared data manager, while the content provider is created
      // independently.
      _treeViewer.setLabelProvider( new VariablesTreeLabelProvider( dataManager ) );
      _treeViewer.setContentProvider( new VariablesTreeContentProvider() );
      treeContainer.add( _variablesTree );
      _pageBook.addPage( treeContainer );

      IXContainer msgContainer = _xEditorsFactory.createContainer( MSG_CONTAINER_ID, null );
      msgContainer.setNumberOfColumns( 2 );
      msgContainer.setColumnsEqualWidth( false );
      msgContainer.setGrabHorizontalSpace( true );
      IXLabel msgImg = _xEditorsFactory.createImage( "msgImg", UCommonImageProvider.getInstance().getImage( "info_vs.gif" ) );
      msgContainer.add( msgImg );
      IXLabel msgLabel = _xEditorsFactory.createLabel( "msgLabel", "No variables to show for current scope..." );
      msgLabel.setGrabHorizontalSpace( true );
      msgLabel.setWrap( false );
      msgContainer.add( msgLabel );
      _pageBook.addPage( msgContainer );

      // The message page is shown until a refresh with a context finds root elements.
      _pageBook.setSelected( MSG_CONTAINER_ID );

      _variablesContainer.add( _pageBook );
   }

   void refresh( final FlowTreeNode[] context ) {
      UUIApplication.get().runInUIThread( false, new SafeRunnable() {

         protected void runImpl() {
            if( _bDisposed || _treeViewer.isDisposed() ) {
               return;
            }

            // try recognise selected context and set it as input to tree viewer
            MethodCall treeInput = null;
            // Only a context of exactly one MethodCall becomes the input; null, empty,
            // multi-element or non-MethodCall contexts leave it null, so selecting two nodes, for
            // example, clears the tree.
            if( context != null && context.length == 1 ) {
               if( context[0] instanceof MethodCall ) {
                  treeInput = (MethodCall)context[0];
               }
            }

            // set tree input
            _treeViewer.setInput( treeInput );
            _treeViewer.refresh();
            _treeViewer.expandAll();

            // check if any visible nodes, switch between msg and tree pages
            ITreeContentProvider contentProvider = _treeViewer.getContentProvider();
            // Roots are computed for the same input the viewer received; a null or empty array
            // selects the message page.
            Object[] roots = contentProvider.getElements( treeInput );
            boolean bAnyVisible = (roots != null && roots.length > 0);
            showTree( bAnyVisible );

         }

      } );
   }

   /**
    * Re-reads content and labels for the current input without changing which page is shown.
    */
   void refresh() {
      UUIApplication.get().runInUIThread( false, new SafeRunnable() {

         @Override
         protected void runImpl() {
            if( _bDisposed || _treeViewer.isDisposed() ) {
               return;
            }

            _treeViewer.refresh();
            _treeViewer.expandAll();
         }
      } );
   }

   /**
    * Only sets the flag; no widgets are released here.
    */
   void dispose() {
      _bDisposed = true;
   }

   /**
    * Show tree page or show info page.
    * 
    * @param bShow - true for show tree
    */
   private void showTree( boolean bShow ) {
      if( bShow ) {
         _pageBook.setSelected( TREE_CONTAINER_ID );
      }
      else {
         _pageBook.setSelected( MSG_CONTAINER_ID );
      }
   }

}
