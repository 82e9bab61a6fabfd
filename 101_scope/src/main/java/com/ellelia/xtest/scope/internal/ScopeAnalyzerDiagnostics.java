/*
 * Builds the settings and diagnostic text that ScopeAnalyzer reports for itself.
 * getServiceSettings copies only the scope-related keys out of the test configuration properties.
 * getDiagnosticInfo lists every registered scope filter with its enabled state, and its license
 * state where it has one, then appends the literal, state and analyze-zone settings. Those
 * settings come from the per-context cache in ScopeFilterBase.getSettings.
 */
package com.ellelia.xtest.scope.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.reflect.ReflectionUtil;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.scope.IAnalyzeZoneSettings;
import com.ellelia.xtest.scope.IScopeCompatibilityConstants;
import com.ellelia.xtest.scope.api.IScopeFilter;
import com.ellelia.xtest.scope.api.ITestConfigurationConstants;
import com.ellelia.xtest.scope.internal.settings.ILiteralFilteringSettings;
import com.ellelia.xtest.scope.internal.settings.IScopeProcessorSettings;
import com.ellelia.xtest.scope.internal.settings.IStateFilteringSettings;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Utility class for {@code ScopeAnalyzer} to collect diagnostic info.
 *
 */
final class ScopeAnalyzerDiagnostics
{
  /**
   * No instances of this class are allowed.
   */
  private ScopeAnalyzerDiagnostics() {}
  
  /**
   * Returns property set filled with the scope related configuration data saved in 
   * test configuration. Returned object can be safely used by caller (manipulated).
   * @param context parasoft service context
   * @return property set. Can be empty but not null.
   */
  static Properties getServiceSettings( IParasoftServiceContext context )
  {
    // The result is created first, so a context with no test configuration still returns an empty,
    // non-null set.
    Properties result = new Properties();
    
    // Precondition: the context must be an ITestConfigurationServiceContext; any other type makes
    // this cast throw ClassCastException.
    ITestConfigurationServiceContext confContext = 
      (ITestConfigurationServiceContext)context;
    
    ITestConfiguration testConfiguration = confContext.getTestConfiguration();
    if( testConfiguration == null ) return result;
    
    Properties config = testConfiguration.getProperties();
    
    // Keys are the constant strings of the two constants interfaces, found by reflection. Only
    // keys present in the configuration are copied, so if the configuration holds just one of
    // them, the result has one entry.
    List<String> allKeys = new ArrayList<String>();
    allKeys.addAll(ReflectionUtil.getConstantStrings( ITestConfigurationConstants.class ));
    allKeys.addAll(ReflectionUtil.getConstantStrings( IScopeCompatibilityConstants.class ));
    
    for( String sKey : allKeys )
    {
      String sValue = config.getProperty( sKey );
      if (sValue != null)
      {
        result.setProperty( sKey, sValue );
      }
    }
    
    return result;
  }
  
  static String getDiagnosticInfo( IParasoftServiceContext context )
  {
    // A context of the wrong type yields an explanatory string instead of an exception.
    if (!(context instanceof ITestConfigurationServiceContext ))
    {
      return "Expected ITestConfigurationServiceContext. Got: " + context;
    }
    
    ITestConfigurationServiceContext confContext = (ITestConfigurationServiceContext)context;
    

    StringBuilder sb = new StringBuilder();
    sb.append( "Registered scope filters:" );
    sb.append( IStringConstants.LINE_SEPARATOR ); 
 
    // Each registered filter adds one line, built by toString below.
    List<IScopeFilter> allFilters = ServiceUtil.getServices(IScopeFilter.class);
    for( IScopeFilter filter : allFilters )
    {
      sb.append( toString( filter, confContext ) );
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    
    // getSettings caches the settings object in context-local data, so repeated diagnostics on one
    // context reuse the same instance.
    IScopeProcessorSettings settings = ScopeFilterBase.getSettings(confContext);
    
    ILiteralFilteringSettings literalSettings = settings.getLiteralFilteringSettings();
    // The three settings texts are appended one after another; no separator is added between them
    // here.
    sb.append(literalSettings.toString());
    
    IStateFilteringSettings stateSettings = settings.getStateFilteringSettings();
    sb.append(stateSettings.toString());
    
    IAnalyzeZoneSettings zoneSettings = settings.getAnalyzeZoneSettings();
    sb.append(zoneSettings.toString());
    
    return sb.toString();
  }

  /**
   * Produces "    <filter class> isEnabled=<true|false>", indented by four spaces. "
   * isLicensed=..." is added only for IParasoftLicensedService filters, which includes every
   * ScopeFilterBase subclass.
   */
  private static String toString( IScopeFilter filter, ITestConfigurationServiceContext context )
  {
    String text = MessageFormat.format("    {0} isEnabled={1}", filter.getClass().getName(), filter.isEnabled( context ));
     if( filter instanceof IParasoftLicensedService ) 
       text += " isLicensed=" + (( IParasoftLicensedService )filter).isLicenseEnabled( context );
     
    return text;                           
  }
}
