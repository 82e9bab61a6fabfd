/*
 * Builds diagnostic output for SuppressionsProcessor. It produces a Properties snapshot of the two
 * ignore-suppressions configuration keys, and a text report of whether suppressions are enabled
 * with one line per registered ISuppressionsService. Key values come from the test configuration
 * only when the context is a configuration context.
 */
package com.ellelia.xtest.results.suppressions;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

/**
 * Utilities for the SuppressionsProcessor diagnostics.
 */
final class SuppressionsProcessorDiagnostics
{
  /**
   * Prevent creation.
   */
  private SuppressionsProcessorDiagnostics()
  {
  }

  static Properties getServiceSettings( IParasoftServiceContext context )
  {
    Properties settings = new Properties();

    // Absent keys are reported as "[undefined]" by getValue, which also keeps null out of
    // setProperty, since Properties rejects null values.
    settings.setProperty( "ignore.suppressions", getValue( context, "ignore.suppressions" ) );
    settings.setProperty( "com.ellelia.xtest.standards.api.ignore.suppressions", 
                          getValue( context, "com.ellelia.xtest.standards.api.ignore.suppressions" ) );

    return settings;
  }

  static String getDiagnosticInfo( IParasoftServiceContext context )
  {
    StringBuilder sb = new StringBuilder();

    String ls = IStringConstants.LINE_SEPARATOR;
    sb.append( "Enabled: " );
    // A context without a test configuration passes null, which isIgnoreSuppressions treats as not
    // ignoring, so it reports Enabled: true.
    ITestConfigurationServiceContext tcContext = context instanceof ITestConfigurationServiceContext  ? (ITestConfigurationServiceContext) context  :null;
    sb.append( !SuppressionsProcessor.isIgnoreSuppressions( tcContext ) ).append( ls );
    sb.append( "Registered suppressions services:" ).append( ls );
    List<ISuppressionsService> providers = ServiceUtil.getServices( ISuppressionsService.class, context );
    for( ISuppressionsService provider : providers ) {
      // One line per service, indented four spaces, giving its implementation class name and its
      // type.
      String sProviderInfo = MessageFormat.format( "    {0} type={1}", 
                                                   provider.getClass().getName(), 
                                                   provider.getType() );
      sb.append( sProviderInfo ).append( ls );
    }

    return sb.toString();
  }

  private static String getValue( IParasoftServiceContext context, String sKey )
  {
    String sValue = null;
    // Any context that is not a configuration context yields the "[undefined]" placeholder for
    // every key.
    ITestConfigurationServiceContext tcContext = context instanceof ITestConfigurationServiceContext ? (ITestConfigurationServiceContext) context : null;
    if( tcContext != null ) {
      Properties properties = tcContext.getTestConfiguration().getProperties();
      sValue = properties.getProperty( sKey );
    }
    return sValue != null ? sValue : "[undefined]";
  }
}
