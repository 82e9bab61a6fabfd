package com.ellelia.xtest.common.ui.chooser;

/**
 * Provides objects (as elements) for widgets in chooser dialog.
 */
public interface IChooserItemProvider extends IChooserItemValidator {

  
  /**
   * Returns array with all objects.
   */
  IChooserItem[] getItems();
}
