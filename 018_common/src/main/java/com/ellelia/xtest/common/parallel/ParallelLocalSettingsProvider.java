/*
 * Gives the base local-settings provider the four parallel preference keys from
 * ParallelPreferences: mode, max threads, free memory limit and the no-memory-limit boolean flag.
 */
package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.List;

public class ParallelLocalSettingsProvider extends AbstractLocalSettingsProvider {

  public ParallelLocalSettingsProvider(IParasoftServiceContext context) {
    super(context);
  }
  
  @Override
  protected List<LocalSettingsKey> createLocalSettingsKeys() {
    return ParallelPreferences.getLSKeys();
  }

}
