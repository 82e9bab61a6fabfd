package com.ellelia.xtest.common.ui.preferences;

/**
 * UI component.
 * Interface for preference dialog UI.
 */
public interface IPreferenceDialogUI {

  /** 
   * Closes preference dialog.
   * @return the close result
   */
  String close();
}
