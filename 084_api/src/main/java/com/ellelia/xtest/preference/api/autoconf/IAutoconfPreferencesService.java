package com.ellelia.xtest.preference.api.autoconf;

import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Preferences service which configures the settings automatically from a server.
 */
public interface IAutoconfPreferencesService
{
  /**
   * @param context context of the session (with its preferences)
   * @return settings read from the server, or <code>null</code> if there are none
   */
  LocalSettings getAutoconfPreferences( IParasoftServiceContext context );
}
