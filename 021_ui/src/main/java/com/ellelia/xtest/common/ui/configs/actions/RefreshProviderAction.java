/*
 * Menu action that reloads the tree node of the single selected configuration provider. It is
 * visible only when getSelectedSingleProviderNode finds a node. run checks the service and the
 * selection again, then refreshes by the provider's protocol string. Once the node has loaded,
 * providers of type IDtpTestConfigurationDataProvider also get their configuration info updated.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.IDtpTestConfigurationDataProvider;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.common.ui.configs.ProviderNode;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;

public class RefreshProviderAction extends AbstractConfigTreeAction {
  
  /**
   * Create a new instance of RefreshProviderAction.
   * 
   * @param input The ConfigTreeInput instance used to
   *              locate this action.
   */
  public RefreshProviderAction( ConfigTreeInput input ) {
    super( Messages.ConfigTreeActionProvider_RefreshActionLabel, input );
  }

  @Override
  public boolean isVisible() {
    ProviderNode node = getSelectedSingleProviderNode();
    if ( node == null ) {  
      return false;
    }
    return true;
  }

  @Override
  public void run() {
    // Without a service there is nothing to refresh, so the action does nothing and shows no
    // message.
    ITestConfigurationsService service = _input.getService(); 
    if ( service == null ) {
      return;
    }
    
    // The selection is read again because run does not depend on isVisible having been checked
    // first.
    ProviderNode node = getSelectedSingleProviderNode();
    if (node == null) {
      return;
    }
    
    // The provider is held in a final local so the anonymous callback below can use it after the
    // reload.
    final ITestConfigurationDataProvider provider = node.getProvider();
    String sProtocol = provider.getProviderProtocol();
    
    refreshProtocol(sProtocol, new ProviderNode.OnLoad() {
      @Override
      public void call( ProviderNode loaded ) {
        // Only this provider type gets the extra updateConfigInfos call; any other provider is
        // just reloaded.
        if (provider instanceof IDtpTestConfigurationDataProvider) {
          ((IDtpTestConfigurationDataProvider)provider).updateConfigInfos();
        }
      }
    }, null);
  }

}
