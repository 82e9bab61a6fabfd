package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.ui.actions.AbstractActionProvider;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;

/**
 * Actions of the test configurations tree: make active, new, edit, duplicate, delete, favorites,
 * upload to the report server and refresh.
 */
public class ConfigTreeActionProvider extends AbstractActionProvider {

  private static final String GROUP_ACTIVE = "group.active"; //$NON-NLS-1$

  private static final String GROUP_EDIT = "group.edit"; //$NON-NLS-1$

  private static final String GROUP_SHARE = "group.share"; //$NON-NLS-1$

  private static final String GROUP_REFRESH = "group.refresh"; //$NON-NLS-1$

  private final ConfigTreeInput _input;

  public ConfigTreeActionProvider( ConfigTreeInput input ) {
    _input = input;
  }

  @Override
  protected void initializeActions() {
    // Every action gets the same input, so each one acts on this provider's tree.
    SelectActiveConfigAction selectActive = new SelectActiveConfigAction( _input );
    addContextMenuAction( selectActive, GROUP_ACTIVE, true );
    addContextMenuAction( new AddToFavoritesConfigAction( _input ), GROUP_ACTIVE, true );
    addContextMenuAction( new NewConfigActionGroup( _input ), GROUP_EDIT, true );
    addContextMenuAction( new EditInBrowserConfigAction( _input ), GROUP_EDIT, true );
    addContextMenuAction( new EditConfigAction( _input ), GROUP_EDIT, true );
    addContextMenuAction( new DuplicateConfigAction( _input ), GROUP_EDIT, true );
    addContextMenuAction( new DeleteConfigAction( _input ), GROUP_EDIT, true );
    addContextMenuAction( new UploadConfigAction( _input ), GROUP_SHARE, true );
    addContextMenuAction( new RefreshProviderAction( _input ), GROUP_REFRESH, true );
  }

  /**
   * Builds the actions again (after the configurations were reloaded).
   */
  public void reload() {
    // Before the first initialization there is nothing to rebuild. Clearing first keeps actions
    // from being added twice.
    if( isInitialized() ) {
      clearActions();
      performInitialization();
    }
  }
}
