/*
 * Wraps a modal dialog for reordering and removing favorite configurations. The constructor gets
 * the dialog UI from the application's preference UI factory, sets its title and a 420 by 300
 * size, and builds a FavoriteConfigsPage on it. open shows the dialog and returns its result.
 */
package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.ui.application.IPreferenceUIFactory;
import com.ellelia.xtest.common.ui.application.IUIApplication;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;

/**
 * UI component.
 * Dialog for editing favorites configs.
 */
public class FavoriteConfigsDialog {

  private final IDialogUIWithProgress _dialogUI;
  
  public FavoriteConfigsDialog() {
    final IUIApplication uiApplication = UUIApplication.get();
    final IPreferenceUIFactory preferenceUIFactory = uiApplication.getPreferenceUIFactory();
    _dialogUI = preferenceUIFactory.createDialogUIWithProgress();
    _dialogUI.setTitle(Messages.FavoriteConfigsDialog_FavoriteConfigurations);
    _dialogUI.setModal(true);
    _dialogUI.setInitialSize(420, 300);
    
    final IXEditorsFactory xEditorsFactory = UUIApplication.get().getXEditorsFactory();
    
    // The page is constructed against this dialog UI; no reference to it is kept here.
    new FavoriteConfigsPage(_dialogUI, xEditorsFactory);
  }
  
  /**
   * @see com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress#open()
   */
  public boolean open() {
    return _dialogUI.open();
  }

}
