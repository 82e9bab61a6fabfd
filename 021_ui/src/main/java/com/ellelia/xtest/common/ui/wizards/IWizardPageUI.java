package com.ellelia.xtest.common.ui.wizards;

import com.ellelia.xtest.common.ui.xeditors.page.IXControlsPageUI;

/**
 * Interface for all user interfaces for wizard pages.
 */
public interface IWizardPageUI extends IXControlsPageUI {

}
