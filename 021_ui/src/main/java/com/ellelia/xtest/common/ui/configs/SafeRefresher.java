package com.ellelia.xtest.common.ui.configs;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.math.MutableBoolean;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.common.ui.xeditors.IXTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of methods aimed to correctly refresh config navigator tree and to select configuration.
 * All viewer operations are executed in the UI thread.
 * The refresh process has two streams: the expanded nodes are remembered, the provider
 * is loaded in a background thread and the refresh with expansion is done once again
 * in the UI thread.
 */
public final class SafeRefresher {
  
  //
  // methods to refresh tree
  //
  
  
  private SafeRefresher() {
    // empty, static methods
  }
  
  /**
   * Refresh full tree.
   *  
   * @param viewer
   *          viewer to refresh
   * @return <code>true</code> if refresh was successful
   */
  public static boolean refreshTree( final ITreeViewer viewer ) {
    final MutableBoolean bResult = new MutableBoolean( true );
    
    // Passed false, unlike getExpandedNodes which passes true; the returned value is read right
    // after this call.
    UUIApplication.get().runInUIThread( false, new SafeRunnable() {

      @Override
      protected void runImpl() {
        if( viewer.isDisposed() ) {
          bResult.setValue( false );
          return;
        }
        
        viewer.refresh();
      }
    });
    
    // False only when the viewer was found disposed by the time the UI task ran.
    return bResult.getValue();
  }
  
  /**
   * Refresh full tree and expand elements provided as optional argument.
   * 
   * @param viewer
   *          viewer to refresh
   * @param toExpand
   *          optional array with nodes which should be expanded in navigator tree view
   * @return <code>true</code> if refresh was successful
   */
  public static boolean refreshViewer( final ITreeViewer viewer, final ConfigTreeNode[] toExpand ) {
    return refreshImpl( null, viewer, toExpand );
  }
  
  /**
   * Refresh selected provider node and expand elements provided as optional argument.
   * 
   * @param node
   *          node representing configuration provider
   * @param viewer
   *          viewer to refresh
   * @param toExpand
   *          optional array with nodes which should be expanded in navigator tree view
   * @return <code>true</code> if refresh was successful
   */
  public static boolean refreshProvider( 
      final ProviderNode node, 
      final ITreeViewer viewer, 
      final ConfigTreeNode[] toExpand ) {
    return refreshImpl( node, viewer, toExpand );
  }
 
  private static boolean refreshImpl( 
      final ConfigTreeNode toRefresh, 
      final ITreeViewer viewer, 
      final ConfigTreeNode[] toExpand ) {
    // Starts true; only a disposed viewer turns it false, and the loader treats false as
    // cancellation.
    final MutableBoolean bResult = new MutableBoolean( true );
    
    UUIApplication.get().runInUIThread( false, new SafeRunnable() {
      
      @Override
      protected void runImpl() {
        if( viewer.isDisposed() ) {
          bResult.setValue( false );
          return;
        }
        
        // A null node refreshes the whole tree instead of one provider subtree.
        if( toRefresh != null ) {
          viewer.refresh( toRefresh );
        }
        else {
          viewer.refresh();
        }
        
        // Expansion runs after the refresh in the same UI task so the restored nodes exist in the
        // viewer.
        if( !UArrays.isEmpty( toExpand ) ) {
          for( ConfigTreeNode nodeToExpand: toExpand ) {
            viewer.expand( nodeToExpand );
          }
        }
      }
    });
    
    return bResult.getValue();
  }
  
  //
  // Misc update methods
  //
  
  /**
   * Select config node in given navigator view.
   * 
   * @param node
   *          config node to select
   * @param viewer
   *          viewer tree with config
   * @return <code>true</code> if selection was set successfully
   */
  public static boolean selectConfig( final ConfigNode node, final ITreeViewer viewer ) {
    final MutableBoolean bResult = new MutableBoolean( true );

    UUIApplication.get().runInUIThread( false, new SafeRunnable() {

      @Override
      protected void runImpl() {
        if( viewer.isDisposed() ) {
          bResult.setValue( false );
          return;
        }
        
        // Selection is replaced by this single node.
        viewer.setSelection( new Object[] { node });
      }
    });
    
    return bResult.getValue();
  }
  
  /**
   * Collects the expanded nodes of the viewer, limited to the given provider if one is passed.
   */
  public static ConfigTreeNode[] getExpandedNodes( final ProviderNode provider, final ITreeViewer viewer ) {
    final List<ConfigTreeNode> result = new ArrayList<ConfigTreeNode>();
    // Passed true because the collected list is read right after this call returns.
    UUIApplication.get().runInUIThread( true, new SafeRunnable() {

      @Override
      protected void runImpl() {
        if( viewer.isDisposed() ) {
          return;
        }
        
        Object[] expanded = viewer.getExpandedElements();
        for( Object element: expanded ) {
          // Non-node elements are logged and ignored rather than failing the whole collection.
          if( !(element instanceof ConfigTreeNode) ) {
            Logger.getLogger().warn( "Unexpected element type: " + element );
            continue;
          }
          ConfigTreeNode node = (ConfigTreeNode)element;
          // A null provider keeps expanded nodes from every provider; otherwise only nodes whose
          // root equals it.
          if( provider == null || provider.equals( node.getRoot() ) ) {
            result.add( node );
          }
        }
      }
    });
    
    // Empty when the viewer is disposed or nothing is expanded.
    return result.toArray( new ConfigTreeNode[ result.size() ] );
  }
  
  public static void enableTree( final IXTree<ITreeViewer> tree, final boolean bEnable ) {
    UUIApplication.get().runInUIThread( true, new SafeRunnable() {

      @Override
      protected void runImpl() {
        // Skipped silently when the viewer is already disposed.
        if( tree.getTreeViewer().isDisposed() ) {
          return;
        }
        tree.setEnabled( bEnable );
      }
    });
    
  }
}
