/*
 * Base for controls pages shown in a dialog: the constructor only accepts an IDialogUI, and
 * getDialogUI and open work through that view.
 */
package com.ellelia.xtest.common.ui.dialogs;

import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public abstract class XDialogPage extends XControlsPage {

  protected XDialogPage( IParasoftPreferenceStore store, IDialogUI dialogUI, IXEditorsFactory xEditorsFactory ) {
    super( store, dialogUI, xEditorsFactory );
  }

  protected IDialogUI getDialogUI() {
    return (IDialogUI)super.getPreferencePageUI();
  }

  /**
   * Returns whatever the dialog view's open reports.
   */
  public boolean open() {
    return getDialogUI().open();
  }

}
