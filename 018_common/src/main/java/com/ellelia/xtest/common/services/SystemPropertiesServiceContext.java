/*
 * Service context whose preferences are the JVM's live system properties object, fetched on the
 * first call and then returned on every later call.
 */
package com.ellelia.xtest.common.services;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

public class SystemPropertiesServiceContext implements IParasoftServiceContext {

  private Properties _preferences = null;

  @Override
  public Properties getPreferences() {
    if (_preferences == null) {
      _preferences = System.getProperties();
    }
    return _preferences;
  }
}
