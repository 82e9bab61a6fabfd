/*
 * Represents one configuration provider in the navigator tree and loads its configurations on a
 * background thread, moving through NodeState values. load starts a NodeLoader only from
 * Unintialized. The loader remembers expanded nodes and refreshes the tree. It then picks a state
 * from checks that subclasses override and builds folders from each configuration's path. Finally
 * it stores the root and state, refreshes again to restore expansion, and runs callbacks and
 * listeners. reset cancels any loader and returns to Unintialized so that load can run again.
 */
package com.ellelia.xtest.common.ui.configs;

import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.common.ui.util.InstalledToolsUtil;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Configuration provider node used in configuration navigator tree.
 */
public class ProviderNode extends ConfigTreeNode {
  
  /**
   * Every value after Loading is set by the loader from the first failing check, or Loaded when
   * all checks pass.
   */
  public enum NodeState {
    Unintialized,
    Loading,
    Loaded,
    Disabled,
    NotAvailable,
    NoEngine,
    NotSupportedEngine;
  };
  
  /**
   * load runs the first callback before the checks and the second after the tree is refreshed with
   * the new state.
   */
  public interface OnLoad {
    
    void call( ProviderNode node );
  }
  
  /**
   * Creates node for specified provider instance.
   * 
   * @param provider
   *          provider which should be represented by this node
   * @param input
   *          data input used by the navigator
   */
  ProviderNode( ITestConfigurationDataProvider provider, ConfigTreeInput input ) {
    _provider = provider;
    _input = input;
  }
  
  public ITestConfigurationDataProvider getProvider() {
    return _provider;
  }
  
  /**
   * Cancelling only sets a flag; a loader still running keeps going until its locked store, then
   * returns and leaves the root and state as set here.
   */
  public synchronized void reset() {
    if( _loader != null ) {
      _loader.cancelLoading();
    }
    _loader = null;
    _state = NodeState.Unintialized;
    _rootFolder = null;
  }
  
  public void load( OnLoad callBefore, OnLoad callAfter ) {
    synchronized( this ) {
      // The state is tested and changed under the lock, so concurrent calls start at most one
      // loader, and later calls return until reset.
      if( _state != NodeState.Unintialized ) {
        return;
      }
      _state = NodeState.Loading;
    }
    
    _loader = new NodeLoader( callBefore, callAfter );
    _loader.start();
  }
  
  boolean isEnabled() {
    return true;
  }
  
  boolean isAvailable() {
    return true;
  }
  
  boolean isEngineRequired() {
    return false;
  }
  
  boolean isAnyEngineChosen() {
    // A null identifier means no engine is enabled.
    if( InstalledToolsUtil.getEnabledEngineIdentifier() != null ) {
      return true;
    }
    return false;
  }
  
  boolean isConnected() {
    return true;
  }
  
  public boolean checkForChanges() {
    return false;
  }
  
  boolean isSupportedEngineChosen() {
    return true;
  }
  
  NodeState getState() {
    return _state;
  }
  
  protected boolean isParallelLoad() {
    return false;
  }
  
  public FolderNode getRootFolder() {
    return _rootFolder;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    String sProtocol = _provider.getProviderProtocol();
    result = prime * result + ((sProtocol == null) ? 0 : sProtocol.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    ProviderNode other = (ProviderNode)obj;
    
    String sProtocol = _provider.getProviderProtocol();
    String sOtherProtocol = other._provider.getProviderProtocol();
    if( sProtocol == null ) {
      if( sOtherProtocol != null )
        return false;
    }
    else if( !sProtocol.equals( sOtherProtocol ) )
      return false;
    return true;
  }
  
  private final ITestConfigurationDataProvider _provider;
  private final ConfigTreeInput _input;
  private FolderNode _rootFolder;
  
  private NodeLoader _loader = null;
  private NodeState _state = NodeState.Unintialized;
  
  private final class NodeLoader extends Thread {

    private NodeLoader( OnLoad callBefore, OnLoad callAfter ) {
      _callBefore = callBefore;
      _callAfter = callAfter;
    }
    
    private void cancelLoading() {
      _bCanceled = true;
    }
    
    @Override
    public void run() {
      try {
        doLoad();
      }
      catch( Throwable t ) {
        Logger.getLogger().error( t );
        // a failed load may be started again
        synchronized( ProviderNode.this ) {
          // A cancelled loader, or one that already stored its state before failing, leaves the
          // state unchanged.
          if( !_bCanceled && _state == NodeState.Loading ) {
            _state = NodeState.Unintialized;
          }
        }
      }
    }
    
    private void doLoad() {
      // remember expanded nodes of this provider
      final ITreeViewer viewer = _input.getTreeViewer();
      // Expansion is captured before the first refresh so it can be restored once the new children
      // exist.
      final ConfigTreeNode[] expanded = SafeRefresher.getExpandedNodes( ProviderNode.this, viewer );
      // A false result means the viewer is disposed, so loading stops without storing a state.
      if( !SafeRefresher.refreshProvider( ProviderNode.this, viewer, null ) ) {
        _bCanceled = true;
        return;
      }
      
      if( _callBefore != null ) {
        _callBefore.call( ProviderNode.this );
      }
      
      NodeState state;
      FolderNode rootFolder = null;
      // The first failing check decides the state: for example, a node needing an engine that is
      // not connected ends as NotAvailable even when an engine is chosen.
      if( !isEnabled() ) {
        state = NodeState.Disabled;
      }
      else if( !isAvailable() ) {
        state = NodeState.NotAvailable;
      }
      else if( isEngineRequired() ) {
        if( !isConnected() ) {
          state = NodeState.NotAvailable;
        }
        else if( !isAnyEngineChosen() ) {
          state = NodeState.NoEngine;
        }
        else if( !isSupportedEngineChosen() ) {
          state = NodeState.NotSupportedEngine;
        }
        else {
          rootFolder = collectProviderChildren();
          state = NodeState.Loaded;
        }
      }
      else {
        rootFolder = collectProviderChildren();
        state = NodeState.Loaded;
      }
      
      // After reset the state is left as reset made it, and refresh, callbacks and listeners are
      // skipped.
      synchronized( ProviderNode.this ) {
        if( _bCanceled ) {
          return;
        }
        _rootFolder = rootFolder;
        _state = state;
      }
      
      if( !SafeRefresher.refreshProvider( ProviderNode.this, viewer, expanded ) ) {
        _bCanceled = true;
        return;
      }
      
      if( _callAfter != null ) {
        _callAfter.call( ProviderNode.this );
      }
      _input.notifyConfigsRefreshListeners();
    }
    
    /**
     * Example: a configuration with path [a, b] goes into folder b under a under the root,
     * creating both folders if missing. An empty path puts it in the root. parentFolderNode goes
     * back to the root after each configuration.
     */
    private FolderNode collectProviderChildren() {
      ITestConfigurationsService2 service = _input.getService();
      FolderNode rootFolderNode = FolderNode.createRootFolder( ProviderNode.this );
      FolderNode parentFolderNode = rootFolderNode;
      ITestConfigurationDataProvider provider = getProvider();
      List<String> urls = provider.getAllTestConfigurationUrls();
      List<ITestConfiguration> configs = loadConfigs( urls, service );
      for( ITestConfiguration config: configs ) {
        for( String sPathElement: config.getPath() ) {
          parentFolderNode = parentFolderNode.getChildFolder( sPathElement );
        }
        parentFolderNode.addChildConfig( config );
        parentFolderNode = rootFolderNode;
      }
      
      return rootFolderNode;
    }
    
    private List<ITestConfiguration> loadConfigs( 
        final List<String> urls, 
        final ITestConfigurationsService2 service ) {
      if( isParallelLoad() ) {
        return parallelLoadConfigs( urls, service );
      }
      List<ITestConfiguration> result = new ArrayList<>();
      for( String url: urls ) {
        // Configurations keep URL order here; a null result is logged and skipped, while
        // exceptions propagate to run.
        ITestConfiguration config = service.getTestConfiguration( url, true );
        if( config == null ) {
          Logger.getLogger().warn( "No configuration could be loaded for declared url: " + url );
          continue;
        }
        result.add( config );
      }
      return result;
    }
    
    private List<ITestConfiguration> parallelLoadConfigs( 
        final List<String> urls, 
        final ITestConfigurationsService2 service ) {
      // Worker threads add concurrently, so a CopyOnWriteArrayList takes the adds, and the order
      // follows completion rather than URL order.
      final List<ITestConfiguration> result = new CopyOnWriteArrayList<>();
      // Six workers share the URLs; each worker catches and logs its own failure, so one bad URL
      // does not stop the others.
      ExecutorService executor = Executors.newFixedThreadPool(6);
      for (String url: urls) {
        executor.submit(new Runnable() {
          
          private final String theUrl = url;
          
          @Override
          public void run() {
            try {
              ITestConfiguration config = service.getTestConfiguration( theUrl, true );
              if( config == null ) {
                Logger.getLogger().warn( 
                  "No configuration could be loaded for declared url: " + theUrl );
              }
              else {
                result.add( config );
              }
            }
            catch( Throwable thr ) {
              Logger.getLogger().error( thr );
            }
          }
        });
      }
      executor.shutdown(); 
      try {
        // Waits for the submitted tasks to finish; if interrupted, it returns the configurations
        // gathered so far.
        executor.awaitTermination( Integer.MAX_VALUE, TimeUnit.SECONDS );
      }
      catch( InterruptedException e ) {
        Logger.getLogger().warn( e );
      }
      return result;
    }
    
    private final OnLoad _callBefore;
    private final OnLoad _callAfter;
    
    /**
     * Set by reset from another thread under the node's lock; the loader reads it under the same
     * lock before it stores its result.
     */
    private boolean _bCanceled = false;
  }
}
