/*
 * Adds the single selected configuration node's configuration to the favorites kept by the
 * ConfigInfoManager singleton, then refreshes the tree so the change shows. isVisible offers the
 * action only for a selected configuration that reports no load error and is not already a
 * favorite. run repeats the selection checks and refuses with a warning dialog once the favorites
 * list is full. Otherwise it records the favorite and calls updateTree, which keeps expanded nodes
 * open and reselects the node.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ILazyTestConfiguration;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.configs.ConfigNode;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.common.ui.configs.ConfigTreeNode;
import com.ellelia.xtest.common.ui.configs.SafeRefresher;
import com.ellelia.xtest.common.ui.configs.manager.ConfigInfoManager;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.configuration.api.ITestConfiguration;

public class AddToFavoritesConfigAction extends AbstractConfigTreeAction {

  public AddToFavoritesConfigAction( ConfigTreeInput input ) {
    super( Messages.ConfigTreeActionProvider_AddToFavoritesActionLabel, input );
  }

  @Override
  public void run() {
    ConfigNode node = getSelectedSingleConfigNode();
    if( node == null ) {
      return;
    }
    final ITestConfiguration config = node.getConfig();
    if( config == null || config.getConfigurationUrl() == null) {
      return;
    }
    ConfigInfoManager configsManager = ConfigInfoManager.getInstance();
    // The list counts as full only when its size equals the slot count: with 5 slots and 5
    // favorites the warning shows and nothing is stored.
    int favoritesSlots = configsManager.getFavoritesSlots();       
    if( configsManager.getFavorites().size() == favoritesSlots) {
      showMaxFavoritesWarningDialog();
      return;
    }
    ConfigInfo info = new ConfigInfo(config);
    // The new favorite is always stored at index 0 of the favorites.
    ConfigInfoManager.getInstance().setFavorite(0, info);
    updateTree(_input.getTreeViewer(), node);    
    
  }
  
  private static void showMaxFavoritesWarningDialog() {
    IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    IXMessageDialog messageDialog = dialogsFactory.createMessageDialog();
    messageDialog.setMessage(Messages.AddToFavoritesConfigAction_WarningMessage);
    messageDialog.setTitle(Messages.AddToFavoritesConfigAction_WarningTitle);
    messageDialog.open();
  }
  
  @Override
  public boolean isVisible() {
    ConfigNode selectedSingleConfigNode = getSelectedSingleConfigNode();
    if(selectedSingleConfigNode == null) {
      return false;
    }
    ITestConfiguration testConfig = selectedSingleConfigNode.getConfig();
    // A lazy configuration that reports a non-empty error message is not offered as a favorite.
    if(testConfig instanceof ILazyTestConfiguration && !UString.isEmpty(((ILazyTestConfiguration)testConfig).getErrorMessage())) {
      return false;
    }
    // The action is also hidden when the manager already reports this configuration as a
    // favourite; run itself does not repeat this check.
    ConfigInfoManager configsManager = ConfigInfoManager.getInstance();
    ConfigInfo configInfo = new ConfigInfo(testConfig);
    return !configsManager.isFavourite(configInfo);
  }
  
  public static void updateTree(ITreeViewer viewer, ConfigNode config) {
    // Expanded nodes are read before the refresh and passed back to it so the same branches
    // reopen, and the config node is selected last, once the tree has been rebuilt.
    ConfigTreeNode[] expanded = SafeRefresher.getExpandedNodes(null, viewer);
    SafeRefresher.refreshViewer(viewer, expanded);
    SafeRefresher.selectConfig(config, viewer);
  }
}
