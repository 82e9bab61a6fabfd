package com.ellelia.xtest.common.ui.configs;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.configuration.api.ITestConfiguration;

/**
 * Listener which is notified each time active config is newly selected or deselected.
 */
public interface IActiveConfigSelectedListener {

  /**
   * Notifies listener about change in active configuration.
   * 
   * @param oldConfigInfo
   *          previous configuration information or <code>null</code> if none was active
   * @param selectedConfigInfo
   *          current configuration information or <code>null</code> if none is active
   * @param oldConfig
   *          previous active configuration or <code>null</code> if none was active or was not loaded yet
   */
  void newConfigSelected( 
      final ConfigInfo oldConfigInfo, 
      final ConfigInfo selectedConfigInfo, 
      final ITestConfiguration oldConfig );
}
