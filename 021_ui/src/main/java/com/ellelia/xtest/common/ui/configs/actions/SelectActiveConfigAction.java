package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.ILazyTestConfiguration;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.configs.ConfigNode;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.common.ui.configs.ConfigTreeNode;
import com.ellelia.xtest.common.ui.configs.SafeRefresher;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;
import com.ellelia.xtest.configuration.api.ITestConfiguration;

/**
 * Makes the selected test configuration the active one.
 */
public class SelectActiveConfigAction extends AbstractConfigTreeAction {

  public SelectActiveConfigAction( ConfigTreeInput input ) {
    super( Messages.ConfigTreeActionProvider_SetActiveActionLabel, input );
  }

  @Override
  public boolean isVisible() {
    // The action is hidden unless the selection gives a single configuration node.
    ConfigNode node = getSelectedSingleConfigNode();
    if( node == null ) {
      return false;
    }
    ITestConfiguration config = node.getConfig();
    // a configuration that failed to load cannot be made active
    return !(config instanceof ILazyTestConfiguration)
           || UString.isEmpty( ((ILazyTestConfiguration)config).getErrorMessage() );
  }

  @Override
  public void run() {
    ConfigNode node = getSelectedSingleConfigNode();
    // The check is repeated because the selection may have changed since visibility was computed.
    if( node == null ) {
      return;
    }
    _input.selectNewActiveConfig( node.getConfig() );
    updateTreeForActiveConfigChange( _input.getTreeViewer(), node );
  }

  /**
   * Shows the new active configuration: the tree is refreshed with its expanded nodes kept and the
   * configuration selected.
   */
  public static void updateTreeForActiveConfigChange( ITreeViewer viewer, ConfigNode node ) {
    // Expanded nodes are taken before the refresh so that they can be opened again after it.
    ConfigTreeNode[] expanded = SafeRefresher.getExpandedNodes( null, viewer );
    SafeRefresher.refreshViewer( viewer, expanded );
    // Selecting comes last, once the refresh has rebuilt the tree.
    SafeRefresher.selectConfig( node, viewer );
  }
}
