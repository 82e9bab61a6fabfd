/*
 * Declares the two console preference keys that local settings can override: the verbosity level
 * as a normal value and activate-on-text as a boolean. Each key uses the same string for both
 * constructor names, and these match the keys that ConsolePreferences reads and writes.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.preferences.AbstractLocalSettingsProvider;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsTypes;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.List;

public class ConsoleLocalSettingsProvider extends AbstractLocalSettingsProvider {

  public ConsoleLocalSettingsProvider(IParasoftServiceContext context) {
    super(context);
  }

  @Override
  protected List<LocalSettingsKey> createLocalSettingsKeys() {
    List<LocalSettingsKey> result = new ArrayList<LocalSettingsKey>();
    result.add(new LocalSettingsKey("console.verbosity.level",
                                    "console.verbosity.level",
                                    ILocalSettingsTypes.KeyType.NORMAL));
    result.add(new LocalSettingsKey("console.activate.on.text",
                                    "console.activate.on.text",
                                    ILocalSettingsTypes.KeyType.BOOLEAN));
    return result;
  }
}
