package com.ellelia.xtest.common.ui.actions;

/**
 * Common interface for action wrappers providing action defintition ID.
 */
public interface IDefinitionAction {

  /**
   * May return null when no definition ID is available.
   */
  public String getActionDefinitionId();
  
}
