/*
 * Builds diagnostic output for the suppressions processor. One part is a settings map holding the
 * raw values of both ignore-suppressions keys. The other is a text report that gives the enabled
 * state and lists each registered suppressions service with its type.
 */
package com.ellelia.xtest.results.suppressions;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

final class SuppressionsProcessorDiagnostics {
  private SuppressionsProcessorDiagnostics() {
  }

  static Properties getServiceSettings( IParasoftServiceContext context ) {
    Properties settings = new Properties();
    // Both keys are reported on their own with their raw strings, without the fallback from the
    // short key to the long key that isIgnoreSuppressions applies.
    settings.setProperty( "ignore.suppressions", getValue( context, "ignore.suppressions" ) );
    settings.setProperty( "com.ellelia.xtest.standards.api.ignore.suppressions",
      getValue( context, "com.ellelia.xtest.standards.api.ignore.suppressions" ) );
    return settings;
  }

  static String getDiagnosticInfo( IParasoftServiceContext context ) {
    StringBuilder sb = new StringBuilder();
    String ls = IStringConstants.LINE_SEPARATOR;
    sb.append( "Enabled: " );
    // A context that is not a test-configuration context is passed on as null, for which
    // isIgnoreSuppressions returns false, so the report shows "Enabled: true".
    ITestConfigurationServiceContext tcContext = (context instanceof ITestConfigurationServiceContext)
      ? (ITestConfigurationServiceContext)context : null;
    // This value reflects only the ignore flag. Whether a suppressions service is registered is
    // shown by the list that follows.
    sb.append( !SuppressionsProcessor.isIgnoreSuppressions( tcContext ) ).append( ls );
    sb.append( "Registered suppressions services:" ).append( ls );
    List<ISuppressionsService> providers = ServiceUtil.getServices( ISuppressionsService.class, context );
    for( ISuppressionsService provider : providers ) {
      // Each service gets one line indented by four spaces, giving its class name and its type.
      String sProviderInfo = MessageFormat.format( "    {0} type={1}", //
        provider.getClass().getName(), //
        provider.getType() );
      sb.append( sProviderInfo ).append( ls );
    }
    return sb.toString();
  }

  private static String getValue( IParasoftServiceContext context, String sKey ) {
    String sValue = null;
    ITestConfigurationServiceContext tcContext = (context instanceof ITestConfigurationServiceContext)
      ? (ITestConfigurationServiceContext)context : null;
    if( tcContext != null ) {
      ITestConfiguration configuration = tcContext.getTestConfiguration();
      if( configuration != null ) {
        Properties properties = configuration.getProperties();
        sValue = properties.getProperty( sKey );
      }
    }
    // "[undefined]" covers three cases: a context that is not a test-configuration context, a
    // missing configuration, and an absent key.
    return sValue != null ? sValue : "[undefined]";
  }

}
