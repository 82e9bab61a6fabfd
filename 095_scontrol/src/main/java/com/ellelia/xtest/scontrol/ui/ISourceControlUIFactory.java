package com.ellelia.xtest.scontrol.ui;

import com.ellelia.xtest.scontrol.api.ISourceControlFactory;

/**
 * Interface of source control factories used by the UI.
 *
 * @see ISourceControlFactory
 */
public interface ISourceControlUIFactory extends ISourceControlFactory {

  // no separate UI methods
}
