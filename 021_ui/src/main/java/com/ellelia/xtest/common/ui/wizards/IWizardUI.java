package com.ellelia.xtest.common.ui.wizards;

/**
 * Interface for a wizard's UI.
 */
public interface IWizardUI {

  /**
   * Initializes wizard UI for a given wizard.
   * @param wizard wizard
   */
  public void initialize( XWizard wizard );

  /**
   * Creates page UI for given wizard page.
   * @param page page
   * @return wizard page UI
   */
  public IWizardPageUI createPageUI( XWizardPage page );

  /**
   * Opens wizard dialog.
   * @return true if dialog returned successfully
   */
  public boolean open();

}
