/*
 * Supplies analyzer configuration for the in-code rules of one provider. On first use it asks the
 * rules manager for the enabled rules and splits them into all ids and licensed ids. It then
 * resolves each licensed rule's parameters from test configuration properties or defaults. Every
 * client method reads that cached snapshot, and nothing here contributes cache-validation files or
 * rule timing files.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.license.URuleLicense;
import com.ellelia.xtest.cpp.util.nls.LocaleUtil;

import groovy.json.JsonOutput;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeRulesClient implements IClient
{
  /**
   * Filled lazily by getRulesInformation on the first call and kept for the life of the instance,
   * whatever context is passed later.
   */
  private RulesInformation _rulesInfo;

  private static final String _PROVIDER_ID = "cpptest_cs_builtin_incode";

  @Override
  public boolean anyRulesEnabled( ITestConfigurationServiceContext context )
  {
    return !getRulesInformation( context ).licensedIds.isEmpty();
  }

  @Override
  public List<String> getGlobalConfig( ITestConfigurationServiceContext context )
  {
    List<String> config = new ArrayList<>();
    // With no licensed rule nothing is emitted, not even the locale entry.
    if( getRulesInformation( context ).licensedIds.isEmpty() )
    {
      return config;
    }
    config.add( IStaticAnalyzerConsts.OPT_RUN_ANALYZER_PLUGINS.getPsrcFormat( true ) );
    // Enable entries cover every enabled rule, licensed or not, while parameter entries exist only
    // for licensed rules, since only those are stored in ruleParameters.
    for( String ruleId : getRulesInformation( context ).allIds )
    {
      config.add( IStaticAnalyzerConsts.OPT_RULE_ID_ENABLE.getPsrcFormat( ruleId ) );
      if( !getRulesInformation( context ).ruleParameters.containsKey( ruleId ) )
      {
        continue;
      }
      for( Map.Entry<String, String> param : getRulesInformation( context ).ruleParameters
        .get( ruleId ).entrySet() )
      {
        // Each parameter is encoded with Groovy's JsonOutput as a JSON array of rule id, name and
        // value, for example ["R1","max","10"].
        String encodedParam = JsonOutput.toJson( new String[] { ruleId, param.getKey(), param.getValue() } );
        config.add( IStaticAnalyzerConsts.OPT_RULE_PARAMETER_VALUE.getPsrcFormat( encodedParam ) );
      }
    }
    config.add( IStaticAnalyzerConsts.OPT_LOCALE.getPsrcFormat( LocaleUtil.getLocaleId() + ","
        + LocaleUtil.DEFAULT_LOCALE ) );

    // Sorting makes the list independent of hash map iteration order; DefaultStaticAnalyzer hashes
    // the aggregate configuration built from it for its incremental cache, so a stable order keeps
    // that hash stable.
    Collections.sort( config );

    return config;
  }

  @Override
  public Set<File> getFilesForCacheValidation( ITestConfigurationServiceContext context )
  {
    return new HashSet<File>();
  }

  @Override
  public Set<String> getEnabledRulesIgnoringLicense( ITestConfigurationServiceContext context )
  {
    return new HashSet<>( getRulesInformation( context ).allIds );
  }

  @Override
  public Map<String, File> getRuleIdToTimeIdentifier( ITestConfigurationServiceContext context )
  {
    return new HashMap<>();
  }

  @Override
  public boolean isRuleMappingHandled( ITestConfigurationServiceContext context, String sRuleId )
  {
    return getRulesInformation( context ).licensedIds.contains( sRuleId );
  }

  private RulesInformation getRulesInformation( ITestConfigurationServiceContext context )
  {
    if( null == _rulesInfo )
    {
      _rulesInfo = createRulesInfo( context );
    }
    return _rulesInfo;
  }

  private static RulesInformation createRulesInfo( ITestConfigurationServiceContext context )
  {
    RulesInformation rulesInfo = new RulesInformation();

    IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Analyzers Profiler" ).getMeter( CodeRulesClient.class,
      "CodeRulesClient.createRulesInfo" );
    meter.start();

    Logger.getLogger().info( "Detecting enabled code rules (ignoring license status)..." );
    // The true argument matches the log line above: rules are fetched regardless of license, and
    // licensing is checked per rule below.
    List<IRuleDescription> enabledRules = RulesManager.getEnabledRules( context, context.getTestConfiguration(), true, _PROVIDER_ID );
    if( enabledRules != null )
    {
      Logger.getLogger().info( "Detected " + enabledRules.size() + " enabled rules (ignoring license status)" );

      for( IRuleDescription rule : enabledRules )
      {
        rulesInfo.allIds.add( rule.getRuleId() );
        // Unlicensed rules stay in allIds, so getEnabledRulesIgnoringLicense still reports them,
        // but they get no parameters.
        if( !URuleLicense.isRuleLicensed( context, rule ) )
        {
          continue;
        }

        rulesInfo.licensedIds.add( rule.getRuleId() );
        if( null == rule.getDefaultParameters() )
        {
          continue;
        }

        for( Map.Entry<String, String> paramEntry : rule.getDefaultParameters().entrySet() )
        {
          // A test configuration property named by rule id, the rule's separator and the parameter
          // name overrides the default; with id R1, separator "." and parameter max, the key is
          // R1.max.
          String sParamKey = rule.getRuleId() + rule.getSeparator() + paramEntry.getKey();

          String sParamValue = context.getTestConfiguration().getProperties().getProperty( sParamKey );
          if( null == sParamValue )
          {
            Logger.getLogger().debug( "Use default value for parameter " + sParamKey );
            sParamValue = paramEntry.getValue();
          }
          // The warning is reached only when both the property and the default are null, and such
          // parameters are left out of ruleParameters.
          if( null != sParamValue )
          {
            sParamValue = sParamValue.trim();

            rulesInfo.ruleParameters.computeIfAbsent( rule.getRuleId(), k -> new HashMap<>() ).put(
              paramEntry.getKey(), sParamValue );

            Logger.getLogger().debug( "Rule " + rule.getRuleId() + " parameter: " + paramEntry.getKey() + " = " + sParamValue );
          }
          else
          {
            Logger.getLogger().warn( "Got NULL default value for parameter " + sParamKey );
          }
        }
      }
    }

    meter.stop();

    return rulesInfo;
  }

  private static class RulesInformation
  {
    public List<String> allIds = new ArrayList<>();
    public Set<String> licensedIds = new HashSet<>();
    public Map<String, Map<String, String>> ruleParameters = new HashMap<>();
  }

}
