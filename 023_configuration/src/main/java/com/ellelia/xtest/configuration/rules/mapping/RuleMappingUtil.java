package com.ellelia.xtest.configuration.rules.mapping;

import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IDeprecatedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.mapping.ICategoryMapping;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleClone;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMapping;
import com.ellelia.xtest.configuration.internal.rules.RuleDescriptionProvider;
import com.ellelia.xtest.configuration.rules.AbstractMappedRuleDescription;
import com.ellelia.xtest.configuration.rules.CategoryDescription;
import com.ellelia.xtest.configuration.rules.ClonedRuleDescription;
import com.ellelia.xtest.configuration.rules.MappedRuleDescription;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for use with rule mapping.
 */
@SuppressWarnings("nls")
public final class RuleMappingUtil {

  /**
   * Default value for rules.mappings parameter.
   */
  public static final String DEFAULT_MAPPINGS = "default";
  /**
   * All mappings should be used no matter where they come from.
   */
  public static final String ALL_MAPPINGS = "all";
  /**
   * Only mappings shared from DTP should be used.
   */
  public static final String SHARED_MAPPINGS_ONLY = "shared";
  /**
   * Only locally defined mappings should be used.
   */
  public static final String LOCAL_MAPPINGS_ONLY = "local";

  /**
   * This class holds static methods only.
   */
  private RuleMappingUtil() {
    // disable creation of instances
  }

  /**
   * Creates mapped list of rule descriptions which includes rules mapped accordingly to given set
   * of rule mappings.
   * 
   * @param rules
   *          list of rules
   * @param mappings
   *          list of rule mappings to apply
   * @return if rules has been mapped than returns new list of mapped rules, otherwise old list
   */
  public static List<IRuleDescription> applyRuleMapping(List<IRuleDescription> rules, List<IRuleMapping> mappings,
      final Map<String, IDeprecatedRuleDescription> deprecatedRules) {
    if(mappings.isEmpty()) {
      // nothing to do
      return rules;
    }

    // Mappings are keyed by the current id of a deprecated rule, so a mapping written against the
    // old id still reaches the renamed rule. If two mappings resolve to the same key, the last one
    // wins.
    Map<String, IRuleMapping> mappingsById = new HashMap<String, IRuleMapping>();
    for(IRuleMapping mapping : mappings) {
      // use original id of mapping to account for deprecated rules
      String actualId = mapping.getOriginalId();
      IDeprecatedRuleDescription deprecated = deprecatedRules.get(actualId);
      if(deprecated != null && deprecated.getNewRuleId() != null) {
        actualId = deprecated.getNewRuleId();
      }
      mappingsById.put(actualId, mapping);
    }

    List<IRuleDescription> result = new ArrayList<IRuleDescription>(rules.size());

    for(IRuleDescription rule : rules) {
      IRuleMapping mapping = mappingsById.get(rule.getRuleId());
      // if mapping has been found
      if(mapping != null) {
        // use it to create new mapped rule
        String newId = mapping.getNewId();
        String header = mapping.getHeader();
        int severity = mapping.getSeverity();
        Map<String, String> overridenDefaultParameters = mapping.getOverridenDefaultParameters();
        IRuleDescription mappedRule;

        // An already mapped rule keeps its existing id, header and severity wherever the new
        // mapping leaves a field blank or sets severity to -1.
        if(rule instanceof AbstractMappedRuleDescription) {
          if(UString.isEmptyTrimmed(newId)) {
            newId = rule.getRuleId();
          }
          if(UString.isEmptyTrimmed(header)) {
            header = rule.getHeader();
          }
          if(severity == -1) {
            severity = rule.getSeverity();
          }
        }

        // The wrapper is unwrapped so that mappings never stack. The result always wraps the
        // unmapped original, and a clone stays a clone.
        if(rule instanceof MappedRuleDescription) {
          rule = ((MappedRuleDescription)rule).getOriginal();
          mappedRule = new MappedRuleDescription(rule, newId, header, //
              severity, overridenDefaultParameters);
        } else if(rule instanceof ClonedRuleDescription) {
          rule = ((ClonedRuleDescription)rule).getOriginal();
          mappedRule = new ClonedRuleDescription(rule, newId, header, //
              severity, overridenDefaultParameters);
        } else {
          mappedRule = new MappedRuleDescription(rule, newId, header, severity, overridenDefaultParameters);
        }

        result.add(mappedRule);
      } else {
        // no mapping, store as it is
        result.add(rule);
      }
    }

    return result;
  }

  public static List<IRuleDescription> applyRuleClonning(List<IRuleDescription> rules, List<IRuleClone> clones,
      final Map<String, IDeprecatedRuleDescription> deprecatedRules) {
    if(clones.isEmpty()) {
      // nothing to do
      return rules;
    }

    // Mapped rules are also indexed under their original id, so clones can refer to either the
    // mapped id or the original id.
    Map<String, IRuleDescription> rulesById = new HashMap<String, IRuleDescription>();
    for(IRuleDescription rule : rules) {
      rulesById.put(rule.getRuleId(), rule);
      if(rule instanceof IMappedRuleDescription) {
        IMappedRuleDescription mappedRule = (IMappedRuleDescription)rule;
        rulesById.put(mappedRule.getOriginal().getRuleId(), mappedRule.getOriginal());
      }
    }

    Set<String> cloneIds = new HashSet<String>();
    List<IRuleDescription> clonedRules = new ArrayList<IRuleDescription>();
    for(IRuleClone clone : clones) {
      // take rule by id 
      IRuleDescription rule = rulesById.get(clone.getOriginalId());
      if(rule == null) {
        // it may be used deprecated rule id 
        IDeprecatedRuleDescription deprecated = deprecatedRules.get(clone.getOriginalId());
        if(deprecated != null && deprecated.getNewRuleId() != null) {
          // take rule by new id of deprecated rule
          rule = rulesById.get(deprecated.getNewRuleId());
        }
      }

      if(rule == null) {
        Logger.getLogger().warn("Invalid original rule id for RuleClone: " + clone.getOriginalId());
        continue;
      }

      String newId = clone.getNewId();
      String header = clone.getHeader();
      int severity = clone.getSeverity();
      Map<String, String> overridenDefaultParameters = clone.getOverridenDefaultParameters();

      if(rule instanceof AbstractMappedRuleDescription) {
        if(UString.isEmptyTrimmed(newId)) {
          newId = rule.getRuleId();
        }
        if(UString.isEmptyTrimmed(header)) {
          header = rule.getHeader();
        }
        if(severity == -1) {
          severity = rule.getSeverity();
        }
      }
      // clone only original rule  
      if(rule instanceof AbstractMappedRuleDescription) {
        rule = ((AbstractMappedRuleDescription)rule).getOriginal();
      }

      IRuleDescription clonedRule = new ClonedRuleDescription(rule, newId, //
          header, severity, overridenDefaultParameters);
      clonedRules.add(clonedRule);
      cloneIds.add(clonedRule.getRuleId());
    }

    // remove overriden rules
    List<IRuleDescription> result = new ArrayList<IRuleDescription>();
    // Existing rules whose id equals a clone's id are replaced by that clone. Clones are appended
    // after all existing rules.
    for(IRuleDescription rule : rules) {
      if(!cloneIds.contains(rule.getRuleId())) {
        result.add(rule);
      }
    }

    result.addAll(clonedRules);

    return result;
  }

  /**
   * @return If any mappings have been made new list is returned,
   *         otherwise, the same list is returned.
   */
  public static List<ICategoryDescription> applyCategoryMapping(List<ICategoryDescription> categories,
      Map<IRuleDescriptionProvider, List<ICategoryMapping>> mappings) {
    if(mappings.isEmpty()) {
      // nothing to do
      return categories;
    }

    List<ICategoryDescription> result = new ArrayList<ICategoryDescription>(categories.size());

    // sort all mappings
    Map<String, ICategoryMapping> mappingsById = new HashMap<String, ICategoryMapping>();
    for(List<ICategoryMapping> value : mappings.values()) {
      for(ICategoryMapping mapping : value) {
        mappingsById.put(mapping.getCategoryId(), mapping);
      }
    }

    // first go through directly known categories
    Set<String> mappedIds = new HashSet<String>();
    Iterator<ICategoryDescription> iter = categories.iterator();
    while(iter.hasNext()) {
      ICategoryDescription category = iter.next();
      ICategoryMapping mapping = mappingsById.get(category.getCategoryId());
      if(mapping != null) {
        // mapped description has been found
        CategoryDescription newCategory = new CategoryDescription(mapping.getCategoryId(), mapping.getDescription(),
            category.getSeparator());
        result.add(newCategory);
      } else {
        // store old category
        result.add(category);
      }
      // Every existing id is recorded, mapped or not, so the second pass only adds categories that
      // did not exist before.
      mappedIds.add(category.getCategoryId());
    }

    // now process categories which have not been existed before
    for(Map.Entry<IRuleDescriptionProvider, List<ICategoryMapping>> entry : mappings.entrySet()) {
      IRuleDescriptionProvider provider = entry.getKey();
      List<ICategoryMapping> list = entry.getValue();
      Iterator<ICategoryMapping> innerIter = list.iterator();
      while(innerIter.hasNext()) {
        ICategoryMapping mapping = innerIter.next();
        if(mappedIds.contains(mapping.getCategoryId())) {
          // already added
          continue;
        }

        CategoryDescription newCategory = new CategoryDescription(mapping.getCategoryId(), mapping.getDescription(),
            provider.getSeparator());
        result.add(newCategory);
      }
    }

    return result;
  }

  /**
   * Adds any category referenced by a mapped or cloned rule that does not exist yet, together with
   * its missing ancestors. For example, "A.B.C" with separator '.' adds "A.B.C", then "A.B", then
   * "A". It stops at the first ancestor that already exists.
   */
  public static List<ICategoryDescription> applyNewCategoriesFromRuleMappingAngCloning(List<IRuleDescription> rules,
      List<ICategoryDescription> categories) {

    List<ICategoryDescription> resultCategories = new ArrayList<ICategoryDescription>(categories);

    Map<String, ICategoryDescription> categoriesByIds = new HashMap<String, ICategoryDescription>(categories.size());
    for(ICategoryDescription category : categories) {
      categoriesByIds.put(category.getCategoryId(), category);
    }

    for(IRuleDescription rule : rules) {
      if(!(rule instanceof AbstractMappedRuleDescription)) {
        continue;
      }
      String categoryId = rule.getCategoryId();
      if(categoryId == null) {
        // shouldn't happen, but just to be sure we don't crush
        categoryId = new String("UNKNOWN");
      }
      char separator = rule.getSeparator();
      if(!categoriesByIds.containsKey(categoryId)) {
        // new category, create it together with its missing parents
        int index = categoryId.lastIndexOf(separator);
        while(!categoriesByIds.containsKey(categoryId)) {
          // new categories have empty description
          ICategoryDescription newCategory = new CategoryDescription(categoryId, "", separator);
          categoriesByIds.put(categoryId, newCategory);
          resultCategories.add(newCategory);
          // An index of 0 or less means there is no non-empty parent prefix left.
          if(index <= 0) {
            break;
          }
          categoryId = categoryId.substring(0, index);
          index = categoryId.lastIndexOf(separator);
        }
      }
    }
    return resultCategories;
  }

  /**
   * @param prov
   * @param context
   * @return true if mappings for given provider should be applied for given context
   */
  public static boolean shouldApplyMappings(IRuleDescriptionProvider prov, IParasoftServiceContext context) {
    // Contexts without a test configuration always apply mappings.
    if(!(context instanceof ITestConfigurationServiceContext)) {
      return true;
    }

    String sValue = context.getPreferences().getProperty("rules.mappings");
    if(ALL_MAPPINGS.equals(sValue)) {
      // always return true, no matter what's provider or context is
      return true;
    }

    if(isBuiltinRulesProvider(prov)) {
      // always apply for builtin rules
      return true;
    }

    // An unset preference is treated as "default", which decides by where the configuration comes
    // from. Any unknown value behaves the same way.
    if(sValue == null) {
      sValue = DEFAULT_MAPPINGS;
    }

    ITestConfigurationServiceContext confContext = (ITestConfigurationServiceContext)context;
    ITestConfiguration config = confContext.getTestConfiguration();

    if(isDtpSharedRulesProvider(prov)) {
      if(LOCAL_MAPPINGS_ONLY.equals(sValue)) {
        return false;
      } else if(SHARED_MAPPINGS_ONLY.equals(sValue)) {
        return true;
      } else if(isDtpConfig(config)) {
        // DTP config
        return true;
      } else {
        // local config, rules from DTP shouldn't be mapped
        return false;
      }
    } else {
      if(SHARED_MAPPINGS_ONLY.equals(sValue)) {
        return false;
      } else if(LOCAL_MAPPINGS_ONLY.equals(sValue)) {
        return true;
      } else if(isDtpConfig(config)) {
        // DTP config - shouldn't map local rules
        return false;
      } else {
        // local config, rules should be mapped
        return true;
      }
    }
  }

  private static boolean isDtpConfig(ITestConfiguration config) {
    if(config == null) {
      return false;
    }
    ConfigurationUrl configUrl = new ConfigurationUrl(config.getConfigurationUrl());
    // A configuration counts as coming from DTP only when its URL protocol is exactly "dtp"; a
    // null configuration counts as local.
    return "dtp".equals(configUrl.getProtocol());
  }

  public static boolean isUserRulesProvider(IRuleDescriptionProvider prov) {
    if(prov instanceof RuleDescriptionProvider) {
      // Both conditions must hold: a rules source directory and a provider id containing "user" in
      // any letter case.
      boolean isUserDefinedRule = ((RuleDescriptionProvider)prov).getRulesSourceDir() != null;
      if(isUserDefinedRule) {
        String sProviderId = prov.getProviderId();
        if(sProviderId.toLowerCase().contains("user")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Matches any provider whose id contains "builtin" in any letter case.
   */
  public static boolean isBuiltinRulesProvider(IRuleDescriptionProvider prov) {
    if(prov == null) {
      return false;
    }
    String sProviderId = prov.getProviderId();
    if(sProviderId.toLowerCase().contains("builtin")) {
      return true;
    }
    return false;
  }

  public static boolean isDtpSharedRulesProvider(IRuleDescriptionProvider prov) {
    // providers with a share URL are shared from DTP
    if(prov instanceof RuleDescriptionProvider) {
      if(((RuleDescriptionProvider)prov).getShareURL() != null) {
        return true;
      }
    }
    return false;
  }
}
