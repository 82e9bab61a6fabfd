package com.ellelia.xtest.common.ui.editors;

import com.ellelia.xtest.common.ui.xeditors.page.IXControlsPageUI;

/**
 * Editor page UI that can refresh all of its registered components.
 */
public interface IEditorUI extends IXControlsPageUI {
  
 
  /**
   * For this method editor page should call refresh method on all
   * registered components.
   */
  public void refresh();

}
