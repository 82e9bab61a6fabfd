package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.string.UString;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides Cpp internal staticanalyzer with info about rules provided
 * by rule description providers (RuleWizard rules).
 */
public class RuleWizardClient implements IClient {

  public RuleWizardClient()
  {
  }

  /**
   * @see com.ellelia.xtest.cpp.staticanalyzer.IClient#anyRulesEnabled(com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext)
   */
  @Override
  public boolean anyRulesEnabled(ITestConfigurationServiceContext config)
  {
    // Builds and caches the rule info on first call, so later changes to the configuration are not
    // seen by this instance.
    return (!getRulesInfo(config)._licensedRuleIds.isEmpty());
  }

  /**
   * @see com.ellelia.xtest.cpp.staticanalyzer.IClient#getEnabledRulesIgnoringLicense(com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext)
   */
  @Override
  public Set<String> getEnabledRulesIgnoringLicense(ITestConfigurationServiceContext config)
  {
    return getRulesInfo(config)._allRuleIds;
  }
  
  /**
   * @see com.ellelia.xtest.cpp.staticanalyzer.IClient#getGlobalConfig(com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext)
   */
  @Override
  public List<String> getGlobalConfig(ITestConfigurationServiceContext config)
  {
    List<String> configEntries = new ArrayList<String>();
    for(String rulePath : getRulesInfo(config)._licensedRuleFilePaths)
      configEntries.add(IStaticAnalyzerConsts.OPT_RULE_FILE.getPsrcFormat(rulePath));
    // Sorted because the entries come from a hash set; a stable order keeps the generated global
    // configuration identical between runs.
    Collections.sort(configEntries);
    return configEntries;
  }
  
  /**
   * @see com.ellelia.xtest.cpp.staticanalyzer.IClient#getFilesForCacheValidation(com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext)
   */
  @Override
  public Set<File> getFilesForCacheValidation(ITestConfigurationServiceContext config)
  {
    // Returns the cached set itself, so a caller that modifies it changes what every later call
    // sees.
    return getRulesInfo(config)._licensedUserRulesWithExt;
  }

  /**
   * @see com.ellelia.xtest.cpp.staticanalyzer.IClient#getRuleIdToTimeIdentifier(com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext)
   */
  @Override
  public Map<String,File> getRuleIdToTimeIdentifier(ITestConfigurationServiceContext config)
  {
    return getRulesInfo(config)._licensedRuleIdToTimeIdentifier;
  }

  /**
   * @see com.ellelia.xtest.cpp.staticanalyzer.IClient#isRuleMappingHandled(com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext, java.lang.String)
   */
  @Override
  public boolean isRuleMappingHandled(ITestConfigurationServiceContext config, String sRuleId)
  {
    //if core finds non-builtin rule, it must have been already provided
    //by CS implementation, so either the rule will be always mapped, or not mapped at all
    return (false);
  }

  /**
   * Every licensed rule id also appears in the set of all rule ids; the file paths and time
   * identifiers are always absolute.
   */
  private static class EnabledRulesInfo {
    Set<String> _allRuleIds = new HashSet<String>();
    Set<String> _licensedRuleIds = new HashSet<String>();
    Set<String> _licensedRuleFilePaths = new HashSet<String>();
    Set<File> _licensedUserRulesWithExt = new HashSet<File>();
    Map<String, File> _licensedRuleIdToTimeIdentifier = new HashMap<String, File>();
  }
  
  /*
   * Rules configuration for cpp internal analyzer, created lazily on first use.
   */
  private EnabledRulesInfo _rulesInfo = null;
  
  /**
   * Not synchronized, so two threads calling this at once may both build the info; the config
   * passed on later calls is ignored.
   */
  private EnabledRulesInfo getRulesInfo(ITestConfigurationServiceContext config)
  {
    if (_rulesInfo == null)
      _rulesInfo = createRulesInfo(config);
    return _rulesInfo;
  }
  
  private static EnabledRulesInfo createRulesInfo(ITestConfigurationServiceContext config)
  {
    // The meter is registered under CodeRulesClient.class, not this class, so its results are
    // grouped under that name.
    IPerformanceMeter pm = ProfilerUtil.getProfiler("C++test Analyzers Profiler").getMeter(CodeRulesClient.class, "RuleWizardClient.createRulesInfo");
    pm.start();
    EnabledRulesInfo rulesInfo = new EnabledRulesInfo();

    //to avoid listing the same directories multiple times
    ExtFilesCollector extCollector = new ExtFilesCollector();

    Map<String, RuleWizardServiceUtil.RuleInfo> ruleInfoMap = RuleWizardServiceUtil.getEnabledRules(config);
    ruleInfoMap.entrySet().forEach(e->{
      String ruleId = e.getKey();
      RuleWizardServiceUtil.RuleInfo info = e.getValue();
      rulesInfo._allRuleIds.add(ruleId);
      if (info._isLicensed)
      {
        // Made absolute so that the same file reached through different relative paths gives equal
        // set entries and paths.
        File absImplementationFile = info._implementationFile.getAbsoluteFile();
        rulesInfo._licensedRuleIds.add(ruleId);
        rulesInfo._licensedRuleFilePaths.add(absImplementationFile.getPath());
        rulesInfo._licensedRuleIdToTimeIdentifier.put(ruleId, absImplementationFile);
 
        // Only non-builtin rules add files for cache validation; builtin rule files are left out
        // of it.
        if (isUserRuleProvider(info._providerId))
        {
          rulesInfo._licensedUserRulesWithExt.add(absImplementationFile);
          // The parent directory of the rule file is scanned; if that directory was already
          // handled, nothing is added.
          rulesInfo._licensedUserRulesWithExt.addAll(extCollector.getNewExtFiles(absImplementationFile.getParentFile(), info._extFilesPattern));
        }
      }
     
    });
    
    // Not in a finally block, so an exception while collecting leaves the meter running.
    pm.stop();
    return rulesInfo;
  }

  private static boolean isUserRuleProvider(String providerId)
  {
    //builtin rules are not user ones
    return (!_CPPTEST_CS_BUILTIN_PROVIDER_ID.equals(providerId));
  }
  
  private static final String _CPPTEST_CS_BUILTIN_PROVIDER_ID = "cpptest_cs_builtin";
  
  /**
   * Helper class for collecting files from rule directories using configured filters.
   * Remembers handled directories to avoid listing the same directory repeatedly.
   */
  private static class ExtFilesCollector {
    
    /**
     * An empty or blank pattern means no extra files, and the directory is not marked as handled.
     */
    public Collection<File> getNewExtFiles(File dir, String extFilesPattern)
    {
      //should return only files from directories not yet handled

      if (UString.isEmptyStringTrimmed(extFilesPattern))
        return Collections.emptySet();
      /*
       * We need to optimize this, as dir may contain huge amount of sub dirs
       */
      if (_handledDirs.contains(dir))
        return Collections.emptySet();
      // The directory is marked before scanning, so a repeat request returns an empty set even if
      // the first scan found nothing.
      _handledDirs.add(dir);
      List<File> result = new ArrayList<File>();
      recursiveFindExtRules(result, dir, extFilesPattern);
      return result;
    }
    
    private static void recursiveFindExtRules(List<File> ret, File parentDir, String extPattern)
    {
      // listFiles returns null for an unreadable path or one that is not a directory; that branch
      // is then skipped.
      File[] files = parentDir.listFiles();
      if (files == null)
        return;
      for(File f : files)
      {
        if (f.isDirectory())
        {
          recursiveFindExtRules(ret, f, extPattern);
        }
        else if (f.isFile())
        {
          // String.matches needs the whole absolute path to match the pattern, not just the file
          // name.
          if (f.getAbsolutePath().matches(extPattern))
            ret.add(f);
        }
      }
    }
    
    private Set<File> _handledDirs = new HashSet<File>();
      
  }

  
}
