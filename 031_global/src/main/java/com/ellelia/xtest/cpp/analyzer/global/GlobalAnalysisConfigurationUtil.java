/*
 * Static helpers that work out which global analysis rules a test configuration enables and what
 * they need. getEnabledJavaRules asks the rules service for the global analyzer's rules and keeps
 * the enabled, licensed ones. It follows cloned and mapped rules to their original and creates one
 * IGlobalStaticRule per implementation class, loaded either as a Java class or as a script.
 * getEnabledCwcRuleFiles collects the cwc rule ids those instances declare and maps each id to a
 * ".rule" file path. prepareRuleMapping builds a map from original rule ids to their derived ids.
 * A rule counts as enabled only when its configuration property is the string "true".
 */
package com.ellelia.xtest.cpp.analyzer.global;

import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.cpp.analyzer.global.rules.AbstractParametrizedGlobalStaticRule;
import com.ellelia.xtest.cpp.api.global.IGlobalStaticRule;
import com.ellelia.xtest.cpp.util.license.URuleLicense;
import com.ellelia.xtest.cpp.util.scripting.ScriptingException;
import com.ellelia.xtest.cpp.util.scripting.ScriptingUtil;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 *
 * Reflect the dependencies between estimator and cwc rules and the corresponding file location of
 * declared cwc rules.
 *
 *
 */
public class GlobalAnalysisConfigurationUtil {

  /**
   * Directory name resolved against the parent directory of the global rules.xml.
   */
  private static final String INTERNAL_GLOBAL_CWC_RULES_PATH = "INTERNAL-GLOBAL";

  /**
   * Holds only static helpers, so no instances are created.
   */
  private GlobalAnalysisConfigurationUtil() {

  }

  /**
   * Get a listing of the cwc rule ids required by the given global rules and their corresponding
   * rule file paths.
   *
   * @param prefs Configuration property object
   * @param context the configuration service context
   * @param javaRules the global estimators scheduled to run
   */
  static Map<String, String> getEnabledCwcRuleFiles(Properties prefs,
      ITestConfigurationServiceContext context, IGlobalStaticRule[] javaRules) {

    // This map is returned on every exit path, so callers get an empty map rather than null when
    // collection stops early.
    Map<String, String> enabledRuleFiles = new HashMap<>();

    ITestConfiguration testConfig = context.getTestConfiguration();
    Logger.getLogger().debug("Collecting global analysis cwc enabled rules...");
    long startTime = System.currentTimeMillis();
    if (testConfig == null) {
      Logger.getLogger().warn("Test configuration is not defined - cannot collect enabled rules.");
      return enabledRuleFiles;
    }

    Set<String> estimatorEnabledRules = new HashSet<>();
    // Takes the union of cwc ids from all estimators. The set merges ids that several estimators
    // share, and a null id array adds nothing.
    for (IGlobalStaticRule estimator : javaRules) {
      String[] asRuleIds = estimator.getCwcRuleIds();
      if (asRuleIds != null) {
        estimatorEnabledRules.addAll(Arrays.asList(asRuleIds));
      }
    }

    Iterator<String> estimatorRulesIterator = estimatorEnabledRules.iterator();

    // cwc rule files are located next to the global rules.xml
    String globalXmlPath = context.getPreferences().getProperty("rules.provider_cpptest_cs_global.data");
    // Without this preference no rule files can be located, so the empty map is returned.
    if (globalXmlPath == null) {
      Logger.getLogger().error(
          "Missing Global Analysis rules.xml path from property: rules.provider_cpptest_cs_global.data");
      Logger.getLogger().debug(
          "Enabled rules collected (" + enabledRuleFiles.size() + ") ["
              + (System.currentTimeMillis() - startTime) + " ms]");
      return enabledRuleFiles;
    }
    File rulesDir = new File(new File(globalXmlPath).getParent(), INTERNAL_GLOBAL_CWC_RULES_PATH);
    // A missing directory is only logged; the paths are still built and returned.
    if (!rulesDir.isDirectory()) {
      Logger.getLogger().error("Missing global analysis cwc rules directory: " + rulesDir.getPath());
    }

    while (estimatorRulesIterator.hasNext()) {
      String sRuleId = estimatorRulesIterator.next();
      File ruleFile = new File(rulesDir, sRuleId + ".rule");
      // A missing rule file is only logged, and its path is still recorded. For example, id ABC
      // maps to the absolute path of INTERNAL-GLOBAL/ABC.rule next to rules.xml.
      if (!ruleFile.exists()) {
        Logger.getLogger().error("Missing global analysis cwc rule file: " + ruleFile.getPath());
      }
      enabledRuleFiles.put(sRuleId, ruleFile.getAbsolutePath());
    }

    Logger.getLogger().debug(
        "Enabled rules collected (" + enabledRuleFiles.size() + ") ["
            + (System.currentTimeMillis() - startTime) + " ms]");
    return enabledRuleFiles;
  }

  /**
   * Retrieve all global rules that have been enabled by provided context.
   */
  static IGlobalStaticRule[] getEnabledJavaRules(ITestConfigurationServiceContext context) {
    // Passing null means no rule ids are collected.
    return getEnabledJavaRules(context, null);
  }

  /**
   * Retrieve all global rules that have been enabled by provided context and filter out internal
   * rules that are not expected for execution.
   *
   * @param context - service configuration context
   * @param enabledRuleIds - list of rules expected to be returned.
   */
  static IGlobalStaticRule[] getEnabledJavaRules(ITestConfigurationServiceContext context,
      Collection<String> enabledRuleIds) {
    IRulesService rulesService = getRulesService(context);
    if(rulesService == null) {
      // With no rules service, no rules can be listed, so an empty array is returned.
      return new IGlobalStaticRule[0];
    }

    ITestConfiguration testConfiguration = context.getTestConfiguration();
    Collection<IRuleDescription> allRules = rulesService.getRules(GlobalStaticAnalyzer.GLOBAL_ANALYZER_INFO.getId());

    Map<String, IGlobalStaticRule> javaRules = new HashMap<>();
    for (IRuleDescription rule : allRules) {
      String sRuleId = rule.getRuleId();
      // Enabled and licensed state is checked against the rule as listed, such as the clone's own
      // id, before it is resolved to its original.
      if (!isEnabled(testConfiguration, sRuleId) || !URuleLicense.isRuleLicensed(context, rule)) {
        continue;
      }

      // Clones and mapped rules use their original's implementation element, but sRuleId keeps the
      // derived id for recording.
      if (rule instanceof IClonedRuleDescription) {
        rule = ((IClonedRuleDescription)rule).getOriginal();
        if (rule == null) {
          Logger.getLogger().error("No original rule data found for cloned rule " + sRuleId);
          continue;
        }
      } else if (rule instanceof IMappedRuleDescription) {
        rule = ((IMappedRuleDescription)rule).getOriginal();
        if (rule == null) {
          Logger.getLogger().error("No original rule data found for mepped rule " + sRuleId);
          continue;
        }
      }
      // Only the class attribute of the first implementation element is used.
      List<IRuleDescriptionBody.Element> elements = rule.getBody().getElements("implementation");
      if (elements.size() > 0) {

        String sClass = elements.get(0).getAttributes().get("class");
        if (UString.isEmptyStringTrimmed(sClass)) {
          Logger.getLogger().error("Missing class attribute for java global analysis rule " + rule.getRuleId());
          continue;
        }

        // The id is recorded before the shared-class check and before instantiation. Every enabled
        // rule with a class attribute is therefore listed, even when its instance is shared or
        // fails to be created.
        if (enabledRuleIds != null) {
          enabledRuleIds.add(sRuleId);
        }

        // One instance is made per class name, and the first rule seen creates it. For example, an
        // enabled original and its enabled clone share one estimator.
        if(javaRules.containsKey(sClass)) {
          // implementation shared by another rule already added
          continue;
        }

        try {
          Object obj = null;
          if (ScriptingUtil.isScriptFile(sClass)) {
            try {
              // A scripting error is only logged. obj then stays null, so the instanceof check
              // below fails and logs the "not an implementation" error.
              obj = ScriptingUtil.getInstance(sClass, context);
            } catch (ScriptingException e) {
              Logger.getLogger().error(e);
            }
          } else {
            // Needs a no-argument constructor the caller can access; newInstance reports other
            // failures through the exceptions caught below.
            final Class<?> estimatorClass = Class.forName(sClass);
            obj = estimatorClass.newInstance();
          }

          if (obj instanceof IGlobalStaticRule) {
            IGlobalStaticRule javaRule = (IGlobalStaticRule)obj;
            javaRules.put(sClass, javaRule);
            // Parametrized rules read their settings from the test configuration right after they
            // are created.
            if (javaRule instanceof AbstractParametrizedGlobalStaticRule) {
              ((AbstractParametrizedGlobalStaticRule) javaRule).initializePreferences(testConfiguration);
            }
          } else {
            Logger.getLogger().error("Class is not an implementation of IJavaStaticRule: " + sClass);
          }

        } catch (ClassNotFoundException e) {
          // Each failure is logged and only this rule is skipped, so the loop goes on with the
          // rest.
          Logger.getLogger().error("IJavaStaticRule class not found: " + sClass, e);
        } catch (IllegalAccessException e) {
          Logger.getLogger().error("Failed to create class instance: " + sClass, e);
        } catch (InstantiationException e) {
          Logger.getLogger().error("Failed to create class instance: " + sClass, e);
        }
      } else {
        Logger.getLogger().error("Missing implementation element for rule " + rule.getRuleId());
      }

    }
    // Array order follows HashMap iteration, not the order of the rules.
    return javaRules.values().toArray(new IGlobalStaticRule[javaRules.size()]);
  }

  /**
   * A missing property, or any value other than "true", means disabled.
   */
  private static boolean ruleEnabled(ITestConfiguration config, String sRuleId) {
    return "true".equals(config.getProperties().getProperty(sRuleId));
  }

  /**
   * Returns rule mapping for global rules. It maps parent rule to its direct children description.
   *
   * @param context configuration context
   * @return map containing rule mapping
   */
  static Map<String, Set<String>> prepareRuleMapping(
      ITestConfigurationServiceContext context) {

    IRulesService rulesService = getRulesService(context);
    if(rulesService == null) {
      Logger.getLogger().debug("Cannot activate RuleMapping - list of available rules may be limited."); //$NON-NLS-1$
      // Returns null rather than an empty map, so callers must tell "no service" apart from "no
      // derived rules".
      return null;
    }

    final ITestConfiguration config = context.getTestConfiguration();
    final Map<String, Set<String>> mapping = new HashMap<String, Set<String>>();

    final List<IRuleDescription> rules = rulesService.getRules(GlobalStaticAnalyzer.GLOBAL_ANALYZER_INFO.getId());
    for (IRuleDescription rule : rules) {
      final String sRuleId = rule.getRuleId();
      // Here licensing is checked by rule id, while getEnabledJavaRules checks it by rule
      // description.
      if (!ruleEnabled(config, sRuleId) || !URuleLicense.isRuleLicensed(context, sRuleId)) {
        continue;
      }
      // A mapped rule adds only its own id under the original's id; the original id itself is not
      // added on this path.
      if (rule instanceof IMappedRuleDescription) {
        final IRuleDescription original = ((IMappedRuleDescription)rule).getOriginal();
        if (original == null) {
          continue;
        }
        Set<String> mapRules = mapping.get(original.getRuleId());
        if (mapRules == null) {
          mapRules = new HashSet<String>();
          mapping.put(original.getRuleId(), mapRules);
        }
        mapRules.add(sRuleId);
      } else if (rule instanceof IClonedRuleDescription) {
        // Only when a clone creates the set is the original's id added, and only if the original
        // is enabled. Enabled original A with enabled clone A1 gives A -> {A, A1}. If a mapped
        // rule created A's set first, A itself is not added.
        final IRuleDescription original = ((IClonedRuleDescription)rule).getOriginal();
        if (original == null) {
          continue;
        }
        Set<String> mapRules = mapping.get(original.getRuleId());
        if (mapRules == null) {
          mapRules = new HashSet<String>();
          if(ruleEnabled(config, original.getRuleId())) {
            mapRules.add(original.getRuleId());
          }
          mapping.put(original.getRuleId(), mapRules);
        }
        mapRules.add(sRuleId);
      }
    }

    return mapping;
  }

  /**
   * The factory comes from the service registry. The result is null either when the factory is
   * absent (logged at debug) or when it cannot create a service (logged as a warning).
   */
  private static IRulesService getRulesService(ITestConfigurationServiceContext context) {
    // try to get rule service
    IRulesService.Factory rulesServicesFactory = ServiceUtil.getService(IRulesService.Factory.class);

    IRulesService rulesService = null;
    if (rulesServicesFactory != null) {
      rulesService = rulesServicesFactory.getService(context);

      if (rulesService == null) {
        Logger.getLogger().warn("Failed to create IRulesService - rules management capabilities may be limited.");
      }
    } else {
      Logger.getLogger().debug("IRulesService.Factory not found - rules management capabilities may be limited.");
    }
    return rulesService;
  }

  private static boolean isEnabled(ITestConfiguration config, String sRuleId)
  {
    // Uses the same check as ruleEnabled: only the exact property value "true" enables a rule.
    return "true".equals(config.getProperties().getProperty(sRuleId));
  }

}
