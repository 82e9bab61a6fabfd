package com.ellelia.xtest.common.ui.application;

import com.ellelia.xtest.common.ui.dialogs.IDialogUI;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.wizards.IWizardUI;

/**
 * Creates the toolkit specific frames (dialogs, wizards) in which the pages of this library are
 * shown.
 */
public interface IPreferenceUIFactory {

  IDialogUI createDialogUI();

  /**
   * A dialog frame that can also show progress while its page runs a task.
   */
  IDialogUIWithProgress createDialogUIWithProgress();

  /**
   * @return the wizard frame, <code>null</code> if the application cannot show wizards
   */
  IWizardUI createWizardUI();
}
