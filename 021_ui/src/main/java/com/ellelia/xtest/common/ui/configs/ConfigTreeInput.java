/*
 * Serves as the input and loader of the configuration tree and holds the active configuration
 * chosen on the preference page. installOn must run first: it wires the label and content
 * providers, the action provider and double-click handling, and leaves the tree disabled. load or
 * reload then gets the configurations service on the calling thread and finishes on a background
 * thread, which marks the input loaded, enables and refreshes the tree and notifies selection
 * listeners. A selection held in _activeConfig overrides the stored active configuration until
 * store writes it back and clears it.
 */
package com.ellelia.xtest.common.ui.configs;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.configs.ILazyTestConfiguration;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.preferences.IConfigurationPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.IMouseListener;
import com.ellelia.xtest.common.ui.MouseEvent;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.configs.actions.ConfigTreeActionProvider;
import com.ellelia.xtest.common.ui.configs.actions.IConfigsRefreshListener;
import com.ellelia.xtest.common.ui.configs.actions.SelectActiveConfigAction;
import com.ellelia.xtest.common.ui.configs.manager.ConfigInfoManager;
import com.ellelia.xtest.common.ui.preferences.IPreferencePageUI;
import com.ellelia.xtest.common.ui.tree.ITreeContentProvider;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.common.ui.xeditors.IXTree;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigTreeInput implements IXTree.IXTreeLoader {

  private final IConfigurationPreferences _preferences;

  private IXTree<ITreeViewer> _tree = null;
  private IPreferencePageUI _pageUI = null;
  private ConfigTreeActionProvider _actionProvider = null;
  private boolean _bLoaded = false;
  /**
   * The active selection made in this input. Null means nothing has been chosen, and queries then
   * fall back to the stored active config in ConfigInfoManager.
   */
  private ConfigInfo _activeConfig = null;
  /**
   * True when the selection is the default rather than an explicit config; store then saves
   * ConfigInfo.EMPTY instead of the selection.
   */
  private boolean _bDefaultConfig = false;
  private ITestConfigurationsService2 _service = null;
  /**
   * Provider nodes built lazily by getRootNodes and cached until reload clears them.
   */
  private ProviderNode[] _roots = null;
  /**
   * Synchronized lists, so listeners can be added from any thread; fireConfigSelected holds the
   * list's lock while it iterates.
   */
  private final List<IActiveConfigSelectedListener> _configSelectionListeners = Collections.synchronizedList( new ArrayList<IActiveConfigSelectedListener>() );
  private final List<IConfigsRefreshListener> _configsRefreshListeners = Collections.synchronizedList( new ArrayList<IConfigsRefreshListener>() );

  public ConfigTreeInput( IConfigurationPreferences preferences ) {
    this._preferences = preferences;
  }

  public void notifyConfigsRefreshListeners() {
    for( IConfigsRefreshListener listener : _configsRefreshListeners ) {
      listener.congfigRefreshed();
    }
  }

  public void addConfigsRefreshListener( IConfigsRefreshListener listener ) {
    _configsRefreshListeners.add( listener );
  }

  public void addConfigSelectionListner( IActiveConfigSelectedListener listener ) {
    this._configSelectionListeners.add( listener );
  }

  public void installOn( IXTree<ITreeViewer> tree, IPreferencePageUI pageUI ) {
    // An input can be installed on only one tree; a second call throws instead of rewiring.
    if( this._tree != null ) {
      throw new IllegalStateException( "Already installed on tree " + this._tree );
    }
    this._tree = tree;
    this._pageUI = pageUI;
    // The tree stays disabled until the background load started by load or reload enables it.
    SafeRefresher.enableTree( this._tree, false );
    tree.setSingleSelectionMode( true );
    tree.setLoader( this );
    this._actionProvider = createActionProvider( this );
    tree.setActionProvider( this._actionProvider );
    ITreeViewer viewer = tree.getTreeViewer();
    viewer.setLabelProvider( new ConfigTreeLabelProvider( this ) );
    viewer.setContentProvider( new ConfigTreeContentProvider() );
    // The input itself becomes the viewer input, so ConfigTreeContentProvider.getElements receives
    // it and returns getRootNodes once loading is done.
    viewer.setInput( this );
    viewer.addMouseListener( new IMouseListener() {

      public void mouseUp( MouseEvent event ) {}

      public void mouseDown( MouseEvent event ) {}

      // A double-click on exactly one ConfigNode makes it the active configuration and updates the
      // tree. Lazy configurations that carry an error message are ignored.
      public void mouseDoubleClick( MouseEvent event ) {
        Object source = event.getSource();
        if( !(source instanceof ITreeViewer) ) {
          return;
        }

        ITreeViewer v = (ITreeViewer)source;
        Object[] selection = v.getSelection();
        if( selection.length != 1 ) {
          return;
        }
        if( !(selection[ 0 ] instanceof ConfigNode) ) {
          return;
        }

        ITestConfiguration testConfig = ((ConfigNode)selection[ 0 ]).getConfig();
        if( (testConfig instanceof ILazyTestConfiguration)
            && !UString.isEmpty( ((ILazyTestConfiguration)testConfig).getErrorMessage() )) {
          return;
        }

        ConfigNode node = (ConfigNode)selection[ 0 ];
        selectNewActiveConfig( node.getConfig() );
        SelectActiveConfigAction.updateTreeForActiveConfigChange( v, node );
      }

    } );
  }

  /**
   * Builds the provider nodes once. Providers with the dtp protocol are always listed, as
   * DtpProviderNode, whether enabled or not. Other providers are listed only when enabled, and the
   * url protocol never is. With no service the result is an empty array, which is cached in the
   * same way.
   */
  synchronized public ProviderNode[] getRootNodes() {
    if( this._roots == null ) {
      if( this._service != null ) {
        List<ProviderNode> result = new ArrayList<ProviderNode>();

        List<ITestConfigurationDataProvider> dataProviders = this._service.getDataProviders();
        for( ITestConfigurationDataProvider provider : dataProviders ) {
          String protocol = provider.getProviderProtocol();
          if( "dtp".equals( protocol ) ) {
            result.add( new DtpProviderNode( provider, this ) );
          } else if( provider.isEnabled() ) {
            if( !"url".equals( protocol ) ) {
              ProviderNode node = new ProviderNode( provider, this );
              result.add( node );
            }
          }
        }

        this._roots = result.toArray( new ProviderNode[ result.size() ] );
      } else {
        this._roots = new ProviderNode[ 0 ];
      }
    }
    return this._roots;
  }

  public ConfigNode getConfigNode( ITestConfiguration config ) {
    return getConfigNode( config.getConfigurationUrl() );
  }

  /**
   * Returns null for a blank URL. Otherwise it searches depth-first, and only in providers whose
   * protocol matches the URL's protocol. The search goes through the viewer's content provider, so
   * a provider that is not loaded yet starts loading and gives no match; the same call may succeed
   * once loading completes.
   */
  public ConfigNode getConfigNode( String sConfigUrl ) {
    if( UString.isEmptyTrimmed( sConfigUrl ) ) {
      return null;
    }

    ProviderNode[] rootNodes = getRootNodes();
    ITreeContentProvider contentProvider = getTreeViewer().getContentProvider();
    ConfigurationUrl url = new ConfigurationUrl( sConfigUrl );
    for( ProviderNode providerNode : rootNodes ) {
      String sProviderProtocol = providerNode.getProvider().getProviderProtocol();
      if( sProviderProtocol.equals( url.getProtocol() ) ) {
        ConfigNode node = findConfigNode( contentProvider, providerNode, sConfigUrl );
        if( node != null ) {
          return node;
        }
      }
    }

    return null;
  }

  protected ConfigTreeActionProvider createActionProvider( ConfigTreeInput input ) {
    return new ConfigTreeActionProvider( input );
  }

  /**
   * Recurses into each folder before checking later siblings and returns the first config whose
   * URL equals sConfigUrl. Null or empty children end that branch.
   */
  private static ConfigNode findConfigNode( ITreeContentProvider contentProvider,
    ConfigTreeNode parent, String sConfigUrl ) {
    if( contentProvider == null ) {
      return null;
    }
    Object[] children = contentProvider.getChildren( parent );
    if( children == null || children.length <= 0 ) {
      return null;
    }
    for( Object child : children ) {
      if( child instanceof FolderNode ) {
        FolderNode folder = (FolderNode)child;
        ConfigNode result = findConfigNode( contentProvider, folder, sConfigUrl );
        if( result != null ) {
          return result;
        }
      } else if( child instanceof ConfigNode ) {
        ConfigNode configNode = (ConfigNode)child;
        ITestConfiguration treeConfig = configNode.getConfig();
        if( sConfigUrl.equals( treeConfig.getConfigurationUrl() ) ) {
          return configNode;
        }
      }
    }
    return null;
  }

  public boolean isLoaded() {
    return this._bLoaded;
  }

  /**
   * With bDefaults the selection becomes the default active config, or ConfigInfo.EMPTY if there
   * is none. Without it the selection is cleared, so the stored active config applies. In both
   * cases the tree load is started again.
   */
  public void load( IXTree<?> tree, boolean bDefaults ) {
    //active config should be always loaded regardless of config provider state
    if( bDefaults ) {
      this._activeConfig = ConfigInfoManager.getInstance()
          .getDefaultActiveConfig();
      if( this._activeConfig == null ) {
        this._activeConfig = ConfigInfo.EMPTY;
      }
    } else {
      this._activeConfig = null;
    }
    this._bDefaultConfig = bDefaults;

    startLoadingTree();
  }

  /**
   * Drops the service, the cached provider nodes and the selection, and refreshes the tree, which
   * now shows nothing because the input is not loaded. It then loads again. installOn must have
   * run, since this uses the action provider and the tree.
   */
  public synchronized void reload() {
    this._bLoaded = false;
    this._service = null;
    this._activeConfig = null;
    this._roots = null;
    this._actionProvider.reload();
    SafeRefresher.refreshTree( this._tree.getTreeViewer() );
    startLoadingTree();
  }

  /**
   * Writes the selection to ConfigInfoManager and then clears it, so later queries read the stored
   * value. A default selection is stored as ConfigInfo.EMPTY, and nothing is written when no
   * selection is held.
   */
  public void store( IXTree<?> tree ) {
    if( this._activeConfig == null ) {
      return; //not loaded
    }
    ConfigInfoManager.getInstance().setActiveConfig(
        this._bDefaultConfig ? ConfigInfo.EMPTY : this._activeConfig );
    this._activeConfig = null;
  }

  /**
   * A non-null config becomes the explicit selection. Null clears it: the default active config is
   * used and resolved through the service, or ConfigInfo.EMPTY with a null config if there is no
   * default. The null path needs the service obtained by load or reload. Listeners receive the
   * previous selection, the new one and the config.
   */
  public void selectNewActiveConfig( ITestConfiguration config ) {
    ConfigInfo prevActiveConfig = this._activeConfig;
    if( config != null ) {
      this._activeConfig = new ConfigInfo( config );
      this._bDefaultConfig = false;
    } else { //Cleared Active Config
      this._activeConfig = ConfigInfoManager.getInstance().getDefaultActiveConfig();
      if( this._activeConfig != null ) {
        config = this._service.getTestConfiguration( this._activeConfig.getUrl(), true );
      }
      if( this._activeConfig == null ) {
        this._activeConfig = ConfigInfo.EMPTY;
      }
      this._bDefaultConfig = true;
    }
    fireConfigSelected( prevActiveConfig, this._activeConfig, config );
  }

  public boolean isActiveConfig( ITestConfiguration config ) {
    String sConfigUrl = config.getConfigurationUrl();
    return isActiveConfig( sConfigUrl );
  }

  /**
   * A held selection wins over the stored active config. The stored one is used only while no
   * selection is held, and if none is stored, no URL counts as active.
   */
  public boolean isActiveConfig( String sConfigUrl ) {
    if( this._activeConfig != null ) {
      return this._activeConfig.getUrl().equals( sConfigUrl );
    }

    ConfigInfo activeInfo = ConfigInfoManager.getInstance().getActiveConfig();
    if( activeInfo == null ) {
      return false;
    }
    return activeInfo.getUrl().equals( sConfigUrl );
  }

  public ITreeViewer getTreeViewer() {
    return this._tree.getTreeViewer();
  }

  public IPreferencePageUI getPageUI() {
    return this._pageUI;
  }

  public ITestConfigurationsService2 getService() {
    return this._service;
  }

  public IConfigurationPreferences getPreferences() {
    return this._preferences;
  }

  /**
   * Resolves the active URL to a configuration only if the service lists that URL among all its
   * configurations. It returns null otherwise, and also when there is no service or the URL is
   * blank.
   */
  private ITestConfiguration getActiveConfig() {
    if( this._service == null ) {
      return null;
    }

    ConfigInfo activeInfo = getActiveConfigInfo();
    String sActiveUrl = (activeInfo != null) ? activeInfo.getUrl() : null;
    ITestConfiguration result = null;
    if( UString.isNonEmptyTrimmed( sActiveUrl ) ) {
      List<String> allUrls = this._service.getAllTestConfigurationUrls();
      if( allUrls.contains( sActiveUrl ) ) {
        result = this._service.getTestConfiguration( sActiveUrl, true );
      }
    }
    return result;
  }

  public ConfigInfo getActiveConfigInfo() {
    if( this._activeConfig != null ) {
      return this._activeConfig;
    }
    return ConfigInfoManager.getInstance().getActiveConfig();
  }

  private void fireConfigSelected( ConfigInfo oldInfo, ConfigInfo newInfo,
    ITestConfiguration newConfig ) {
    synchronized( _configSelectionListeners ) {
      for( IActiveConfigSelectedListener listener : this._configSelectionListeners ) {
        listener.newConfigSelected( oldInfo, newInfo, newConfig );
      }
    }
  }

  /**
   * The service lookup runs on the calling thread before the worker starts, so _service is already
   * set when load or reload returns.
   */
  private void startLoadingTree() {
    // start a new thread that looks for the configs.
    final UIServiceContext context = UIServiceContext.get();
    this._service = (ITestConfigurationsService2)ServiceUtil
        .getService( ITestConfigurationsService.class, context );
    SafeRunnable runnable = new SafeRunnable() {

      @Override
      protected void runImpl() {
        ITestConfiguration activeConfig = getActiveConfig();
        ConfigInfo activeInfo = getActiveConfigInfo();
        //trigger operation to display tree with loaded data
        ConfigTreeInput.this._bLoaded = true;
        SafeRefresher.enableTree( ConfigTreeInput.this._tree, true );
        SafeRefresher.refreshTree( ConfigTreeInput.this._tree.getTreeViewer() );
        // Listeners get the same info as both old and new, which reports the current active config
        // after loading rather than a change.
        fireConfigSelected( activeInfo, activeInfo, activeConfig );
      }

    };
    new Thread( runnable ).start();
  }

  /**
   * True as soon as any data provider of the service is enabled, whatever its protocol; false
   * before a service has been obtained.
   */
  public boolean isConfigured() {
    if( this._service == null ) {
      return false;
    }
    List<ITestConfigurationDataProvider> dataProviders = this._service.getDataProviders();
    for( ITestConfigurationDataProvider provider : dataProviders ) {
      if( provider.isEnabled() ) {
        return true;
      }
    }
    return false;
  }

}
