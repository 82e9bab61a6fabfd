package com.ellelia.xtest.configuration.api;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Properties;

/**
 * Processes the preferences (settings) before they are used. The registered services are applied in
 * turn, each one getting the result of the previous one.
 */
public interface IPreferencesService extends IParasoftService {

  /**
   * @param preferences the preferences to process
   * @param console console for messages, may be <code>null</code>
   * @return the processed preferences
   */
  Properties processPreferences( Properties preferences, IConsole console );
}
