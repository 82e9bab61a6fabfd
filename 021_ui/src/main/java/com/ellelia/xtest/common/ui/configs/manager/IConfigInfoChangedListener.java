package com.ellelia.xtest.common.ui.configs.manager;

/**
 * Callbacks run on the caller's thread while the manager's listener lock is held.
 */
public interface IConfigInfoChangedListener {
  
  /**
   * Called when the collection of ConfigInfo instances
   * is changed, that is when new ConfigInfo is added, removed or
   * renamed.
   */
  public void configInfoChanged();
  
  /**
   * Called when active config is changed.
   */
  public void activeConfigChanged();
}
