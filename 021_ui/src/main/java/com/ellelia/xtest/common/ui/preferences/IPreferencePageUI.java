package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.ui.xeditors.page.IXControlsPageUI;

/**
 * UI component.
 * Interface for preference page UI.
 */
public interface IPreferencePageUI extends IXControlsPageUI {

  /*===================================================================
   * Public API
   *===================================================================
   */
  /**
   * Sets enable state of OK button.
   * 
   * @param bEnable
   *          true to enable button
   */
  public void setOkButtonEnable(boolean bEnable);
  
  /**
   * Sets enable state of CANCEL button.
   * 
   * @param bEnable
   *          true to enable button
   */
  public void setCancelButtonEnable(boolean bEnable);
  
  /**
   * Sets enable state of APPLY button.
   * 
   * @param bEnable
   *          true to enable button
   */
  public void setApplyButtonEnable(boolean bEnable);
  
  /**
   * Sets enable state of RESTORE DEFAULTS button.
   * 
   * @param bEnable
   *          true to enable button
   */
  public void setRestoreDefaultsButtonEnable(boolean bEnable);
  
  /** 
   * Returns UI component for preference dialog.
   * @return {@link IPreferenceDialogUI}
   */
  public IPreferenceDialogUI getPreferenceDialogUI();
}
