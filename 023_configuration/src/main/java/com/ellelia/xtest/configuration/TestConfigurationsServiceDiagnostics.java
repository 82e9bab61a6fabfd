/*
 * Produces two diagnostic views of the test configuration service for this package: a Properties
 * snapshot of the local settings keys that start with "configuration", and a plain-text report of
 * the registered data providers and the test configuration URLs. The settings keys come from the
 * constant strings of ILocalSettingsConstants, and their values come from the context's
 * preferences.
 */
package com.ellelia.xtest.configuration;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.reflect.ReflectionUtil;
import com.ellelia.xtest.configuration.api.ILocalSettingsConstants;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

final class TestConfigurationsServiceDiagnostics {

  /**
   * Only static helpers, so the class is never instantiated.
   */
  private TestConfigurationsServiceDiagnostics(){}

  static Properties getServiceSettings(IParasoftServiceContext context) {
    Properties settings = new Properties();
    for(String sKey : ReflectionUtil.getConstantStrings(ILocalSettingsConstants.class)) {
      // Only keys with this prefix are kept, so other local settings stay out of the snapshot.
      if(sKey.startsWith("configuration")) {
        settings.setProperty(sKey, getValue(context, sKey));
      }
    }
    return settings;
  }

  static String getDiagnosticInfo(TestConfigurationsService service) {
    StringBuilder sb = new StringBuilder();
    String ls = IStringConstants.LINE_SEPARATOR;
    sb.append("Registered data providers:").append(ls);
    Collection<ITestConfigurationDataProvider> provs = service.getDataProviders();
    for(ITestConfigurationDataProvider provider : provs) {
      sb.append(toString(provider)).append(ls);
    }
    sb.append(ls);
    sb.append("Test configurations:").append(ls);
    List<String> allConfigs = service.getAllTestConfigurationUrls();
    for(String config : allConfigs) {
      sb.append("    ").append(config).append(ls);
    }
    // The count is written last with no trailing line separator.
    sb.append("Configurations count: ").append(allConfigs.size());
    return sb.toString();
  }

  private static String toString( ITestConfigurationDataProvider provider ) {
    
    // Gives a line such as "    com.x.P (file) isEnabled=true".
    return MessageFormat.format("    {0} ({1}) isEnabled={2}", provider.getClass().getName(), provider.getProviderProtocol(), provider.isEnabled());
  }
  
  private static String getValue(IParasoftServiceContext context, String sKey) {
    String sValue = context.getPreferences().getProperty(sKey);
    // A missing preference becomes "[undefined]", because Properties.setProperty cannot store a
    // null value.
    return sValue != null ? sValue : "[undefined]";
  }
}
