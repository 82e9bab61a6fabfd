/*
 * Collects, for each enabled static-analyzer rule whose implementing provider declares a rules
 * source directory, the file that implements it, keyed by rule id. getEnabledRules maps each such
 * provider id to its directory URL, lists enabled rules without a license filter, resolves each
 * mapped or cloned rule to its original, and finds the file through getImplementationFile,
 * getPathAttribute and getRuleFile. Each lookup failure is logged and either ends the scan with an
 * empty map or skips that one rule, so every returned entry names an existing file.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.cpp.util.license.URuleLicense;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieves enabled rules from RuleWizard service
 */
class RuleWizardServiceUtil {
  private static final String _RULE_ELEMENT_FILE = "file"; //$NON-NLS-1$
  private static final String _RULE_ELEMENT_FILE_PATH_ATTR = "path"; //$NON-NLS-1$


  /**
   * Per-rule result: the resolved implementation file, the provider's raw exclude-pattern property
   * (may be null), the implementing provider's id, and whether the rule as listed is licensed.
   */
  public static class RuleInfo
  {
    File _implementationFile;
    String _extFilesPattern;
    String _providerId;
    boolean _isLicensed;
  }
  public static Map<String, RuleInfo> getEnabledRules(ITestConfigurationServiceContext context)
  {
    // Both early exits return this empty map, so callers get an empty result rather than null when
    // configuration or providers are missing.
    Map<String, RuleInfo> result = new HashMap<String, RuleInfo>();
    ITestConfiguration testConfig = context.getTestConfiguration();
    if(testConfig == null){
      Logger.getLogger().warn("Test configuration is not defined - cannot collect enabled rules.");
      return result;
    }
    
    List<IRuleDescriptionProvider> providers = RulesManager.getRuleProviders(context);
    if(providers == null || providers.isEmpty()) {
      Logger.getLogger().warn("Could not get rule providers - cannot collect enabled rules.");
      return result;
    }

    Map<String, URL> provider2rulesDir = new HashMap<String, URL>();
    for(IRuleDescriptionProvider provider :  providers) {
      // Providers without a source directory get no map entry, so their rules are dropped by the
      // containsKey check below.
      if(provider.getRulesSourceDir() == null){
        Logger.getLogger().debug("Not a RuleWizard rule provider (rules dir not set): " + provider.getProviderId());
        continue;
      }
      provider2rulesDir.put(provider.getProviderId(), provider.getRulesSourceDir());
    }

    List<IRuleDescription> enabledRules = RulesManager.getEnabledRules(context, testConfig, true);
    for(IRuleDescription rule : enabledRules) {
      // A mapped or cloned rule is resolved through its original's provider and file, while the
      // result stays keyed by its own id, so a clone and its original share one file.
      IRuleDescription implementationRule = RulesManager.getOriginalRuleOrSelf(rule);      
      if(!provider2rulesDir.containsKey(implementationRule.getProviderId())) 
        continue;
      
      File implementationFile = getImplementationFile(implementationRule, provider2rulesDir);
      if (implementationFile == null)
      {
        Logger.getLogger().warn("Could not get implementation file for rule id " + rule.getRuleId() + " - rule will not be used");
        continue;
      }
      String providerId = implementationRule.getProviderId();
      // For provider id p1 the key is rules.provider_p1.dir.exclude; an unset property yields null
      // here.
      String extFilesPattern = context.getPreferences().getProperty("rules.provider_" + providerId + ".dir.exclude"); //$NON-NLS-1$ //$NON-NLS-2$
      RuleInfo info = new RuleInfo();
      info._implementationFile = implementationFile;
      info._extFilesPattern = extFilesPattern;
      info._providerId = providerId;
      // Licensing is checked on the rule as listed, not on its original, because the list above
      // was fetched without a license filter.
      info._isLicensed = URuleLicense.isRuleLicensed(context, rule);

      result.put(rule.getRuleId(), info);
    }

    return result;

  }
  
  private static File getImplementationFile(IRuleDescription rule, Map<String, URL> provider2rulesDir){

    String ruleRelativePath = getPathAttribute(rule);
    if(ruleRelativePath == null){
      Logger.getLogger().warn("Could not get rule path attribute for rule id " + rule.getRuleId());
      return null;
    }

    //path attribute is not validated, rule providers are trusted
    File file = getRuleFile(rule, ruleRelativePath, provider2rulesDir);
    if(file == null) {
      Logger.getLogger().warn("Could not find rule file for rule id " + rule.getRuleId());
      return null;
    }

    return file;

  }

  private static String getPathAttribute(IRuleDescription rule){
    IRuleDescriptionBody ruleBodyDescription  = rule.getBody();
    if(ruleBodyDescription == null) {
      Logger.getLogger().warn("No rule body description for rule id: " + rule.getRuleId());
      return null;
    }
    // Only the first file element's path attribute is used; any further file elements are ignored.
    List<IRuleDescriptionBody.Element> elements = ruleBodyDescription.getElements(_RULE_ELEMENT_FILE);
    if(elements.isEmpty()) {
      Logger.getLogger().warn("No '" + _RULE_ELEMENT_FILE + "' element for rule id: " + rule.getRuleId());
      return null;
    }
    String sPath = elements.get(0).getAttributes().get(_RULE_ELEMENT_FILE_PATH_ATTR);
    if(sPath == null) {
      Logger.getLogger().warn("No '" + _RULE_ELEMENT_FILE_PATH_ATTR + "' element for rule " + rule.getRuleId());
      return null;
    }
    return sPath;
  }

  private static File getRuleFile(IRuleDescription rule, String ruleRelativePath, Map<String, URL> provider2rulesDir){
    URL baseDir = provider2rulesDir.get(rule.getProviderId());
    if(baseDir == null) {
      Logger.getLogger().warn("No rule base dir found for rule " + rule.getRuleId());
      return null;
    }
    
    File file  = null;
    
    try
    {
      // Decodes the URL through its URI, so file:/rules%20dir becomes /rules dir, then joins the
      // relative path; the fallback uses URL.getPath, which keeps escapes such as %20 undecoded.
      file = new File(new File(baseDir.toURI().getSchemeSpecificPart()), ruleRelativePath);
    }
    catch (URISyntaxException ex)
    {
      Logger.getLogger().warn("Invalid path to rules base directory: " + baseDir.toString(), ex);
      file = new File(baseDir.getPath(), ruleRelativePath);
    }
    
    // The file is rejected when the joined path names nothing on disk.
    if (!file.exists()) {
      Logger.getLogger().warn("No rule full path found for rule " + rule.getRuleId());
      return null;
    }
    
    return file;
  }
}
