package com.ellelia.xtest.common.ui.wizards;

import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public abstract class XWizardPage extends XControlsPage {

  /**
   * Creates wizard page instance with given preference store.
   */
  protected XWizardPage(IParasoftPreferenceStore preferenceStore) {
    super(preferenceStore);
    // Wizard pages always refresh their UI, unlike the base controls page, whose default this
    // field overrides.
    _bAlwaysUpdateUI = true;
  }

  /**
   * Returns ID of wizard page.
   * @return wizard page id
   */
  public abstract String getPageId();

  /**
   * Returns the page title. The page title, along with the description
   * ({@link #getDescription}) will be used in the wizard dialog header.
   * @return the page title.
   */
  public abstract String getPageTitle();

  /**
   * Returns the page description. The page description, along with the
   * title ({@link #getPageTitle}) will be used in the wizard dialog header.
   * @return the page description
   */
  public abstract String getDescription();

  /**
   * Returns the image for this page.
   * @return image
   */
  public abstract IXTestImage getImage();
}
