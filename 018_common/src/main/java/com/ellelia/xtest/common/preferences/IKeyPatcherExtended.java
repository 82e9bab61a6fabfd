package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.preference.api.localsettings.IKeyPatcher;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;

import java.util.Properties;

/**
 * Key patcher which also sees all the local settings being applied, so a patch value may depend on
 * other settings of the same set.
 */
public interface IKeyPatcherExtended extends IKeyPatcher {

  /**
   * @param properties the recognized settings
   * @param settings all the local settings being applied
   * @return the patched values, <code>null</code> if nothing is to be patched
   */
  Properties createPatchValue(Properties properties, LocalSettings settings);
}
