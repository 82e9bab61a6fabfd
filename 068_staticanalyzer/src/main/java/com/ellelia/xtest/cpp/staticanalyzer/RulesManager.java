/*
 * Static helpers that reach the rules service to list the default static analyzer's rule providers
 * and its enabled rules, and to unwrap mapped or cloned rules. The service is looked up anew
 * through its factory on each call, and each list method returns null when it is unavailable, so
 * callers must check for null. A rule counts as enabled only when the test configuration property
 * named by its id is the string true.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.cpp.util.license.URuleLicense;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Helper methods for getting rules from configuration
 */
class RulesManager {

  /**
   * Unwraps one level only: a mapped or cloned rule yields its original, any other rule yields
   * null.
   */
  public static IRuleDescription getOriginalRule(IRuleDescription rule)
  {
    IRuleDescription original = null;
    if (rule instanceof IMappedRuleDescription)
      original = ((IMappedRuleDescription)rule).getOriginal();
    else if (rule instanceof IClonedRuleDescription)
      original = ((IClonedRuleDescription)rule).getOriginal();

    return original;
  }

  public static IRuleDescription getOriginalRuleOrSelf(IRuleDescription rule)
  {
    IRuleDescription original = getOriginalRule(rule);
    if (original != null)
      return original;

    return rule;

  }

  /**
   * Returns null both when no factory service is registered (logged at debug) and when the factory
   * cannot create a service for this context (logged as a warning).
   */
  public static IRulesService getRulesService(ITestConfigurationServiceContext context)
  {
    IRulesService.Factory rulesServicesFactory = ServiceUtil.getService(IRulesService.Factory.class);
    IRulesService rulesService = null;
    if(rulesServicesFactory != null) {
      rulesService = rulesServicesFactory.getService(context);
      if(rulesService == null){
        Logger.getLogger().warn("Failed to create IRulesService - rules management capabilities may be limited.");
      }
    } else {
      Logger.getLogger().debug("IRulesService.Factory not found - rules management capabilities may be limited.");
    }
    return rulesService;
  }


  public static List<IRuleDescriptionProvider> getRuleProviders(ITestConfigurationServiceContext context){
    IRulesService rulesService = getRulesService(context);
    if(rulesService == null) {
      Logger.getLogger().warn("Cannot find rules service");
      return null;
    }
    // Keeps only providers whose analyzer id equals the default static analyzer's id; the list may
    // be empty when none match.
    return rulesService.getProviders().stream().filter(p->
       DefaultStaticAnalyzer.STATIC_ANALYZER_INFO.getId().equals(p.getAnalyzerId()))
            .collect(Collectors.toList());
  }
  /**
   * Returns a list of all enabled rules
   * @param context
   * @param testConfig
   * @param bSkipRuleLicenseCheck whether unlicensed rules are also returned
   * @return the list of the enabled rules, or {@code null} 
   */
  public static List<IRuleDescription> getEnabledRules(ITestConfigurationServiceContext context, 
      ITestConfiguration testConfig,
      boolean bSkipRuleLicenseCheck)
  {
    IRulesService rulesService = getRulesService(context);
    if(rulesService == null) {
      Logger.getLogger().warn("Cannot find rules service");
      return null;
    }
    // Enablement is filtered before licensing, and with bSkipRuleLicenseCheck true the license
    // filter passes every rule, so unlicensed enabled rules are returned too.
    return rulesService.getRules(DefaultStaticAnalyzer.STATIC_ANALYZER_INFO.getId()).stream()
        .filter(r-> ruleEnabled(testConfig, r.getRuleId()))
        .filter(r-> bSkipRuleLicenseCheck || URuleLicense.isRuleLicensed(context, r))
        .collect(Collectors.toList());
  }
  
  /**
   * Returns a list of enabled rules from a provider
   * @param context
   * @param testConfig
   * @param bSkipRuleLicenseCheck whether unlicensed rules are also returned
   * @param providerId rule provider id
   * @return the list of the enabled rules, or {@code null}
   */
  public static List<IRuleDescription> getEnabledRules(ITestConfigurationServiceContext context, 
      ITestConfiguration testConfig,
      boolean bSkipRuleLicenseCheck,
      String providerId)
  {
    List<IRuleDescription> enabledRules = getEnabledRules(context, testConfig, bSkipRuleLicenseCheck);
    if (enabledRules != null)
      return enabledRules.stream().filter(rule->rule.getProviderId().equals(providerId)).collect(Collectors.toList());
    return null;
  }
  

    
  public static boolean ruleEnabled(ITestConfiguration config, String sRuleId){
    // Exact, case-sensitive match: a missing property, TRUE or yes all leave the rule disabled.
    boolean selected =  "true".equals(config.getProperties().getProperty(sRuleId));  //$NON-NLS-1$
    return (selected);
    
  }
  
  
}
