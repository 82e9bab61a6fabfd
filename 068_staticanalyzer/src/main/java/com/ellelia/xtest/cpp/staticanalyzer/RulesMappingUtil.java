package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.string.UString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prepares information about rules mapping.
 * <p>
 * Prepares information either as internal mapping data structure, or a list
 * of rule id alias configuration statements that can be passed
 * directly to cpp staticanalyzer.
 */
class RulesMappingUtil {

  /**
   * Prepares rules mapping. 
   * 
   * @return a mapping from original rule id to set of mapped rule ids,
   * or {@code null} if enabled rules are not available.
   */
  static Map<String,Set<String>> prepareRuleMapping(ITestConfigurationServiceContext context)
  {
    // The finally block stops the meter even when building the mapping throws.
    IPerformanceMeter pm = ProfilerUtil.getProfiler("C++test Analyzers Profiler").getMeter(RulesMappingUtil.class, "RulesMappingUtil.prepareRuleMapping"); //$NON-NLS-1$ //$NON-NLS-2$
    try
    {
      pm.start();
      return prepareRuleMappingImpl(context);
    }
    finally
    {
      pm.stop();
    }
  }
  
  private static Map<String,Set<String>> prepareRuleMappingImpl(ITestConfigurationServiceContext context)
  {
    ITestConfiguration config = context.getTestConfiguration();
    // false here means only licensed rules feed the mapping, unlike the rule wizard lookup.
    List<IRuleDescription> enabledLicensedRules = RulesManager.getEnabledRules(context, config, false);
    if(enabledLicensedRules == null){
      Logger.getLogger().debug("Cannot activate RuleMapping - list of available rules may be limited.");
      return null;
    }

    //key: original rule id
    //value: ids of rules mapped to it
    Map<String,Set<String>> mapping = new HashMap<String,Set<String>>();

    for(IRuleDescription rule : enabledLicensedRules) {
      IRuleDescription original = RulesManager.getOriginalRule(rule);
      if(original == null) {
        continue; //not a clone nor mapping
      }

      // Several mapped or cloned rules sharing one original all collect under the original's id.
      Set<String> mapRules = mapping.computeIfAbsent(original.getRuleId(), k -> new HashSet<String>());
      mapRules.add(rule.getRuleId());

      if (rule instanceof IClonedRuleDescription) {
        //for a cloned rule, the original rule is also mapped, but only if it is enabled
        if(RulesManager.ruleEnabled(config, original.getRuleId())){
          mapRules.add(original.getRuleId());
        }
      }
    }

    return mapping;
  }

  /**
   * Retrieves rule mapping information from rule configuration and converts it to 
   * list of rule id alias configuration statements, which can be
   * passed directly to cpp internal static analyzer
   * 
   * @param context test configuration service context
   * @return always list of nonull items.
   */
  static List<String> prepareRuleIdAliasConfig(ITestConfigurationServiceContext context)
  {
    final ArrayList<String> config = new  ArrayList<String>();
    IPerformanceMeter pm = ProfilerUtil.getProfiler("C++test Analyzers Profiler").getMeter(RulesMappingUtil.class, "RulesMappingUtil.prepareRuleIdAliasConfig"); //$NON-NLS-1$ //$NON-NLS-2$
    pm.start();
    
    Map<String,Set<String>> mapping = prepareRuleMapping(context);
  
    if(mapping != null){
      mapping.entrySet().forEach(entry ->
      {
        String originalRuleId = entry.getKey();
        for(String mappedRuleId : entry.getValue())
        {
          // The original id may be in its own set for clones; aliasing a rule to itself is
          // skipped.
          if(mappedRuleId.equals(originalRuleId))
            continue;
          // Spaces in both ids are escaped so each id stays one token in the alias statement.
          config.add(IStaticAnalyzerConsts.OPT_RULE_ID_ALIAS.getPsrcFormat(UString.escapeCharacter(originalRuleId, " "), UString.escapeCharacter(mappedRuleId, " "))); //$NON-NLS-1$ //$NON-NLS-2$
        }
      });
    }
  
    // Not in a finally block, so an exception from prepareRuleMapping leaves this meter running.
    pm.stop();
    return config;
  }


}
