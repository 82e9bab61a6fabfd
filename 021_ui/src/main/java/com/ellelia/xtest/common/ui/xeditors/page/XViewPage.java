package com.ellelia.xtest.common.ui.xeditors.page;

import com.ellelia.xtest.common.ui.actions.IActionProvider;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Controls page shown in a view of the application; the view tells it when it gains or loses the
 * focus.
 */
public abstract class XViewPage extends XControlsPage implements IViewPageUIEventsListener {

  protected XViewPage( IXControlsPageUI viewUI, IParasoftPreferenceStore store, IXEditorsFactory xEditorsFactory ) {
    // The superclass takes the store first and then the UI.
    super( store, viewUI, xEditorsFactory );
  }

  /**
   * @return the actions of the view (toolbar, menu), <code>null</code> if it has none
   */
  public IActionProvider getActionProvider() {
    // No actions by default; subclasses that have actions override this.
    return null;
  }

  /**
   * Nothing happens by default; subclasses override this to react to focus changes.
   */
  @Override
  public void focusGained() {
  }

  @Override
  public void focusLost() {
  }
}
