package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction;
import com.ellelia.xtest.common.ui.configs.ConfigNode;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.common.ui.configs.ConfigTreeNode;
import com.ellelia.xtest.common.ui.configs.ProviderNode;
import com.ellelia.xtest.common.ui.configs.SafeRefresher;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;

/**
 * Abstract action that works with config input.
 */
abstract class AbstractConfigTreeAction extends ParasoftSelectionAction {

  /**
   * Tree input shared by all actions; set once at construction and used to reach the viewer,
   * service and root provider nodes.
   */
  protected final ConfigTreeInput _input;

  /**
   * @param sLabel - label of the action
   * @param input - input
   */
  protected AbstractConfigTreeAction( String sLabel, ConfigTreeInput input ) {
    _input = input;
    setLabel( sLabel );
  }

  /**
   * @return selected node or null if selection was null, empty or with multiple elements
   */
  protected ConfigTreeNode getSelectedSingleNode() {
    Object[] selection = getSelection();
    if( selection == null ) {
      return null;
    }
    // Multi-selection is treated like no selection, so subclasses only ever act on exactly one
    // node.
    if( selection.length != 1 ) {
      return null;
    }
    // Selected objects that are not tree nodes also yield null rather than a cast failure.
    if( !(selection[0] instanceof ConfigTreeNode) ) {
      return null;
    }
    return (ConfigTreeNode)selection[0];
  }

  /**
   * @return selected provider node if single provider node was selected, null otherwise
   */
  protected ProviderNode getSelectedSingleProviderNode() {
    ConfigTreeNode node = getSelectedSingleNode();
    if( node instanceof ProviderNode ) {
      return (ProviderNode)node;
    }
    return null;
  }

  /**
   * @return selected config node if single config node was selected, null otherwise
   */
  protected ConfigNode getSelectedSingleConfigNode() {
    ConfigTreeNode node = getSelectedSingleNode();
    if( node instanceof ConfigNode ) {
      return (ConfigNode)node;
    }
    return null;
  }

  /**
   * Reloads config for selected test configuration.
   * 
   * @param config - configuration to load
   * @param beforeLoadAction - action to run immediately before load, may be null
   * @param afterLoadAction - action to run once load ends
   */
  protected void refreshProtocol( ITestConfiguration config,
                                  ProviderNode.OnLoad beforeLoadAction,
                                  ProviderNode.OnLoad afterLoadAction )
  {
    // Only the protocol part of the configuration URL is used; the reload goes to the provider
    // that serves that protocol.
    ConfigurationUrl url = new ConfigurationUrl( config.getConfigurationUrl() );
    refreshProtocol( url.getProtocol(), beforeLoadAction, afterLoadAction );
  }

  /**
   * Reloads config for given protocol.
   * 
   * @param sProtocol - protocol to load
   * @param beforeLoadAction - action to run immediately before load, may be null
   * @param afterLoadActionn - action to run once load ends
   */
  protected void refreshProtocol( String sProtocol,
                                  ProviderNode.OnLoad beforeLoadAction,
                                  ProviderNode.OnLoad afterLoadActionn )
  {
    // Only the first root provider whose protocol matches is reset and reloaded; if none matches,
    // nothing is reloaded and neither callback runs.
    for( ProviderNode providerNode : _input.getRootNodes() ) {
      ITestConfigurationDataProvider provider = providerNode.getProvider();
      if( sProtocol.equals( provider.getProviderProtocol() ) ) {
        // Reset comes before load so the provider node drops its cached children and load fetches
        // them anew.
        providerNode.reset();
        providerNode.load( beforeLoadAction, afterLoadActionn );
        break;
      }
    }
  }

  /**
   * Returns action that will select configuration for viewer.
   * 
   * @param configToSelect - config to select
   * @return action that will select configuration in viewer
   * @see #selectConfig(ITestConfiguration)
   */
  protected ProviderNode.OnLoad getSelectOnLoadAction(final ITestConfiguration configToSelect) {
    // The select runs as a load callback because the new or edited config's node exists only once
    // the provider has reloaded.
    return new ProviderNode.OnLoad() {
      @Override
      public void call( ProviderNode loaded ) {
        selectConfig( configToSelect );
      }
    };
  }

  /**
   * Selects provided config in viewer.
   * 
   * @param config - config to select
   */
  protected void selectConfig( ITestConfiguration config ) {
    ConfigNode node = _input.getConfigNode( config );
    // The config may not be in the tree (for example, filtered or not yet loaded); then the
    // selection is left as it is.
    if( node == null ) {
      return;
    }
    ITreeViewer viewer = _input.getTreeViewer();
    SafeRefresher.selectConfig( node, viewer );
  }
}
