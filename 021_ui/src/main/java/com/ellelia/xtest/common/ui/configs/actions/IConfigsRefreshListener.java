package com.ellelia.xtest.common.ui.configs.actions;

public interface IConfigsRefreshListener
{
  /**
   * Fires for each tree view when the configs are refreshed. 
   *
   */
  void congfigRefreshed();
}
