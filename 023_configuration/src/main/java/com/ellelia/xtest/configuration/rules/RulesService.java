/*
 * Loads rule, category and deprecation descriptions from every rule description provider once, on
 * first use, and answers all lookups from that cached result. init() sorts the providers and
 * parses each one. It then validates what was parsed and applies each provider's mapping file
 * (clones, rule mappings, category mappings) in provider order. Finally it adds placeholder parent
 * categories, sorts and indexes everything, and, when enabled, loads suppression-equivalence
 * groups from a file. Every public query goes through the synchronized init(), which returns at
 * once after the first run, and getUnifiedRules groups the rules enabled in a test configuration
 * by original rule and effective parameters.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IDeprecatedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.IRuleRun;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.api.rules.IRulesValidator;
import com.ellelia.xtest.configuration.api.rules.IUnifiedRule;
import com.ellelia.xtest.configuration.api.rules.mapping.ICategoryMapping;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMap;
import com.ellelia.xtest.configuration.internal.rules.RulesDescriptionProviderFactory;
import com.ellelia.xtest.configuration.rules.mapping.DefaultRuleMap;
import com.ellelia.xtest.configuration.rules.mapping.RuleMappingParser;
import com.ellelia.xtest.configuration.rules.mapping.RuleMappingUtil;
import com.ellelia.xtest.configuration.rules.util.RuleParserUtil;
import com.ellelia.xtest.configuration.rules.util.RuleUtil;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides rules and their definitions.
 */
public class RulesService implements IRulesService, IDiagnosableService {

  /**
   * Supplies providers, preferences and parsing options; when it is a results or
   * test-configuration context it also receives setup problems and yields the test configuration.
   */
  private final IParasoftServiceContext _context;

  /**
   * Orders providers for init() by the getPriority value, compared with UInteger.compare, then by
   * provider id, so parse order and mapping order do not depend on the order the factory returned
   * them in.
   */
  private class ProvidersComparator implements Comparator<IRuleDescriptionProvider> {

    public int compare(IRuleDescriptionProvider prov1, IRuleDescriptionProvider prov2) {
      int priority1 = getPriority(prov1);
      int priority2 = getPriority(prov2);
      int result = UInteger.compare(priority1, priority2);
      if (result == 0) {
        result = prov1.getProviderId().compareTo(prov2.getProviderId());
      }
      return result;
    }

    /**
     * Providers matching isUserRulesProvider rank 4, those matching isDtpSharedRulesProvider rank
     * 2, and all others rank 1; the user check is tried first, so a provider matching both gets 4.
     */
    private int getPriority(IRuleDescriptionProvider provider) {
      if (RuleMappingUtil.isUserRulesProvider(provider)) {
        return 4;
      }
      if (RuleMappingUtil.isDtpSharedRulesProvider(provider)) {
        return 2;
      }
      return 1;
    }
  }

  /**
   * The fields below are filled by init() and stay null until the first query; _rules also serves
   * as the flag that init() has already run.
   */
  private List<IRuleDescription> _rules = null;

  private Map<String, IRuleDescription> _rulesById = null;

  private List<ICategoryDescription> _categories = null;

  private Map<String, ICategoryDescription> _categoriesById = null;

  private Map<String, IDeprecatedRuleDescription> _deprecatedById = null;

  /**
   * Maps each id named in the equivalents file to its group, the id itself included; it stays null
   * when the feature is off, and getSuppressionEquivalents treats that as no equivalents.
   */
  private Map<String, List<String>> _suppressionEquivalentsGroups = null;

  private IRuleMap _ruleMap = null;

  /**
   * Loaded once by getProviders under _providersMutex, a lock separate from the one init() takes
   * on this object.
   */
  private List<IRuleDescriptionProvider> _providers = null;

  private final Object _providersMutex = new Object();

  /**
   * Default constructor.
   * 
   * @param context - service context
   */
  public RulesService(IParasoftServiceContext context) {
    // Nothing is read here; providers and rules are loaded lazily on the first query.
    _context = context;
  }

  /**
   * @return all rules understood by the system.
   */
  public List<IRuleDescription> getRules() {
    init();
    return _rules;
  }

  /**
   * Filters the full sorted rule list, so the result keeps severity-then-id order; sAnalyzerId
   * must not be null, and a new list is returned on every call.
   */
  public List<IRuleDescription> getRules(String sAnalyzerId) {
    List<IRuleDescription> result = new ArrayList<IRuleDescription>(256);
    for (IRuleDescription rule : getRules()) {
      if (sAnalyzerId.equals(rule.getAnalyzerId())) {
        result.add(rule);
      }
    }
    return result;
  }

  public IRuleDescription getRule(String sRuleId) {
    init();
    IRuleDescription rule = _rulesById.get(sRuleId);
    // A miss is retried through the deprecation table: if A is deprecated with new id B, the rule
    // for B is returned, and a chain from A to B to C is followed the same way; null means neither
    // the id nor any replacement is known.
    if (rule == null) {
      String sNewId = getNewRuleId(sRuleId);
      if (sNewId != null) {
        rule = getRule(sNewId);
      }
    }
    return rule;
  }

  public List<ICategoryDescription> getCategories() {
    init();
    return _categories;
  }

  public ICategoryDescription getCategory(String sCategoryId) {
    init();
    return _categoriesById.get(sCategoryId);
  }

  /** 
   * @return all rule providers available in the system.
   */
  public List<IRuleDescriptionProvider> getProviders() {
    synchronized (_providersMutex) {
      if (_providers == null) {
        final List<? extends IRuleDescriptionProvider> providers = RulesDescriptionProviderFactory.loadProviders(_context);
        // The factory result is copied once and this same list is returned on every call; init()
        // copies it again before sorting, so the cached order stays as loaded.
        _providers = new ArrayList<IRuleDescriptionProvider>(providers);
      }
      return _providers;
    }
  }

  /**
   * @return rule map
   */
  public IRuleMap getRuleMap() {
    init();
    return _ruleMap;
  }

  /**
   * @return all deprecated rules from all providers existing in the system.
   */
  public List<IDeprecatedRuleDescription> getDeprecatedRules() {
    init();

    // With no deprecations the immutable empty list is returned; otherwise a new list of the map's
    // values is built, in HashMap order.
    if (_deprecatedById.isEmpty()) {
      return Collections.emptyList();
    }

    List<IDeprecatedRuleDescription> result = new ArrayList<IDeprecatedRuleDescription>(_deprecatedById
        .size());
    for (IDeprecatedRuleDescription rule : _deprecatedById.values()) {
      result.add(rule);
    }
    return result;
  }

  public Properties getServiceSettings(IParasoftServiceContext context) {
    // Both diagnostics methods ignore the context and verbosity arguments and describe this
    // service instance.
    return RulesServiceDiagnostics.getServiceSettings(this);
  }

  public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
    return RulesServiceDiagnostics.getDiagnosticInfo(this);
  }

  public IRulesValidator newValidator() {
    // Each call creates a new validator, and init() uses a fresh one for every validation step.
    return new RulesValidator();
  }

  /**
   * Builds one unified rule per original rule that has an active variant, with one run per
   * distinct effective parameter map. Example: active clones X1 and X2 of X, both with default
   * max=10, and properties also setting X2.max=20 with separator '.': X1 gets {max=10} and X2 gets
   * {max=20}, so X yields two runs; without the override both share {max=10} and form the single
   * run [X1, X2].
   */
  public List<IUnifiedRule> getUnifiedRules(Properties testConfigProperties) {
    final List<IUnifiedRule> unifiedRules = new ArrayList<IUnifiedRule>();
    final Map<IRuleDescription, List<RuleCall>> groupedRules = getGroupedRulesWithParams(testConfigProperties);
    groupedRules.forEach((IRuleDescription ruleDesc, List<RuleCall> ruleCalls) -> {
      // Whole parameter maps are used as HashMap keys, so rules are merged into a run by equal map
      // content, and the order of runs and of unified rules follows hash order.
      final Map<Map<String, String>, List<IRuleDescription>> runsByRuleProps = new HashMap<>();
      for (final RuleCall rc : ruleCalls) {
        final IRuleDescription rule = rc.getRule();
        final Map<String, String> params = rc.getRuleParams();
        List<IRuleDescription> ruleWithSameParams = runsByRuleProps.computeIfAbsent(params, k -> new ArrayList<IRuleDescription>());
        ruleWithSameParams.add(rule);
      }

      final List<IRuleRun> ruleRuns = new ArrayList<IRuleRun>();
      runsByRuleProps.forEach((Map<String, String> props, List<IRuleDescription> clones) -> {
        final IRuleRun ruleRun = new RuleRun(clones, props);
        ruleRuns.add(ruleRun);
      });

      final IUnifiedRule unifiedRule = new UnifiedRule(ruleDesc, ruleRuns);
      unifiedRules.add(unifiedRule);
    });

    return unifiedRules;
  }

  /**
   * {@inheritDoc}
   */
  public List<String> getSuppressionEquivalents(String sRuleId) {
    init();

    // Null here means init() skipped loading equivalents because isSuppressEquivalents() returned
    // false.
    if (_suppressionEquivalentsGroups == null) {
      return Collections.emptyList();
    }

    List<String> equivalentsGroup = _suppressionEquivalentsGroups.get(sRuleId);
    // Returns the group without the queried id: for the group [A, B, C], asking for A yields [B,
    // C]; unknown ids and single-member groups give an empty list.
    if (equivalentsGroup != null && equivalentsGroup.size() > 1) {
      List<String> equivalents = new ArrayList<String>(equivalentsGroup.size() - 1);
      for (String equivalentRuleId : equivalentsGroup) {
        if (!equivalentRuleId.equals(sRuleId)) {
          equivalents.add(equivalentRuleId);
        }
      }
      return equivalents;
    }

    return Collections.emptyList();
  }

  /**
   * Dumps specified list of rules to external file.
   * 
   * @param rules list of rules to be dumped
   * @param outputFile file to which rules should be dumped.
   * @throws IOException for IO errors 
   */
  public void dump(Collection<IRuleDescription> rules, File outputFile, File intlPropertiesOutputFile) throws IOException {
    // Rules are written as XML together with all known categories; the writer's XMLException is
    // wrapped so callers deal only with IOException.
    RuleDescriptionWriter writer = new RuleDescriptionWriter(getCategories(), rules);

    try {
      writer.dump(outputFile);
    } catch (XMLException exc) {
      throw new IOException(exc);
    }

    if (intlPropertiesOutputFile != null) {
      // Properties subclass whose key views are sorted, so the generated file lists keys
      // alphabetically instead of in hash order; Properties.store walks entrySet or keys depending
      // on the Java runtime, which is why entrySet, keySet and keys are all overridden.
      Properties props = new Properties() {

        private static final long serialVersionUID = 1L;

        @SuppressWarnings("synthetic-access")
        @Override
        public Set<Map.Entry<Object, Object>> entrySet() {
          // Entries are compared by the string form of their keys; Properties keys are unique, so
          // this comparator drops no entry.
          final Set<Map.Entry<Object, Object>> sortedSet = new TreeSet<Map.Entry<Object, Object>>(new Comparator<Map.Entry<Object, Object>>() {

            public int compare(Map.Entry<Object, Object> o1, Map.Entry<Object, Object> o2) {
              return o1.getKey().toString().compareTo(o2.getKey().toString());
            }
          });
          sortedSet.addAll(super.entrySet());
          return sortedSet;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public Set<Object> keySet() {
          return new TreeSet<Object>(super.keySet());
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public synchronized Enumeration<Object> keys() {
          return Collections.enumeration(new TreeSet<Object>(super.keySet()));
        }
      };
      // Fills props with the localizable texts of all categories and the given rules; the stream
      // is closed by try-with-resources even when store fails.
      RuleIntlUtil.collectIntlProperties(props, getCategories(), rules);
      try (FileOutputStream out = new FileOutputStream(intlPropertiesOutputFile)) {
        props.store(out, "Auto-generated file."); //$NON-NLS-1$
      }
    }
  }

  /**
   * Writes groups of equivalent rule ids of active rules, one comma-separated group per line.
   * 
   * @param outputFile file to which the groups should be written.
   * @throws IOException for IO errors 
   */
  public void dumpSuppressionEquivalents(Properties testConfigProperties, File outputFile)
      throws IOException {
    // Groups come from the rule runs of the rules active in testConfigProperties, not from the
    // equivalents file: each run holding two or more rules becomes a line such as "A, B", and with
    // no such run the file is written empty.
    final List<IUnifiedRule> unifiedRules = getUnifiedRules(testConfigProperties);
    StringBuilder sb = new StringBuilder();
    for (final IUnifiedRule unifiedRule : unifiedRules) {
      for (final IRuleRun ruleRun : unifiedRule.getRuleRuns()) {
        final List<IRuleDescription> equivalents = ruleRun.getRules();
        if (equivalents.size() > 1) {
          Iterator<IRuleDescription> it = equivalents.iterator();
          sb.append(it.next().getRuleId());
          while (it.hasNext()) {
            sb.append(", ");
            sb.append(it.next().getRuleId());
          }
          sb.append('\n');
        }
      }
    }
    UIO.writeStringToFile(outputFile, sb.toString());
  }

  /**
   * Skips rules not enabled in the properties and keys the rest by the rule they derive from:
   * mapped and cloned descriptions are unwrapped once through getOriginal, and plain rules are
   * their own key.
   */
  private Map<IRuleDescription, List<RuleCall>> getGroupedRulesWithParams(Properties configProperties) {
    Map<IRuleDescription, List<RuleCall>> groupedRules = new HashMap<IRuleDescription, List<RuleCall>>();
    List<IRuleDescription> rules = getRules();
    for (IRuleDescription rule : rules) {
      if (!isActive(rule, configProperties)) {
        continue;
      }

      final IRuleDescription originalRule;
      if (rule instanceof IMappedRuleDescription) {
        originalRule = ((IMappedRuleDescription)rule).getOriginal();
      } else if (rule instanceof IClonedRuleDescription) {
        originalRule = ((IClonedRuleDescription)rule).getOriginal();
      } else {
        originalRule = rule;
      }

      RuleCall ruleCall = getRuleCall(rule, configProperties);
      List<RuleCall> calls = groupedRules.computeIfAbsent(originalRule, k -> new ArrayList<RuleCall>());
      calls.add(ruleCall);
    }
    return groupedRules;
  }

  private boolean isActive(IRuleDescription rule, Properties configProps) {
    // Only a property keyed by the exact rule id with the value true, in any letter case, enables
    // a rule; a missing property or any other value leaves it inactive.
    String enabled = configProps.getProperty(rule.getRuleId());
    return Boolean.parseBoolean(enabled);
  }

  private Map<String, String> resolveRuleParams(IRuleDescription rule, Properties confProps) {
    Map<String, String> paramsFromConf = new HashMap<String, String>();
    // Parameters are properties whose key starts with the rule id plus its separator, and the rest
    // of the key is the parameter name: with id X1 and separator '.', X1.max=20 yields max=20,
    // while the bare X1 enable flag is not picked up.
    final String ruleId = rule.getRuleId() + rule.getSeparator();
    confProps.forEach((Object k, Object v) -> {
      String propKey = k.toString();
      if (propKey.startsWith(ruleId)) {
        String param = propKey.substring(ruleId.length());
        paramsFromConf.put(param, v.toString());
      }
    });
    return paramsFromConf;
  }

  private RuleCall getRuleCall(IRuleDescription rule, Properties configProps) {
    Map<String, String> ruleParamsOfTestConf = resolveRuleParams(rule, configProps);
    return new RuleCall(rule, ruleParamsOfTestConf);
  }

  /**
   * Pairs a rule with its effective parameters: defaults are copied first and configured values
   * then overwrite matching names, so a configured value always wins; the map is a copy owned by
   * this object.
   */
  static class RuleCall {

    private final IRuleDescription _rule;

    private final Map<String, String> _params = new HashMap<String, String>();

    RuleCall(IRuleDescription rule, Map<String, String> confParam) {
      _rule = rule;
      _params.putAll(rule.getDefaultParameters());
      _params.putAll(confParam);
    }

    public IRuleDescription getRule() {
      return _rule;
    }

    public Map<String, String> getRuleParams() {
      return _params;
    }

  }

  /**
   * Returns the replacement id recorded for a deprecated id, or null when the id is not
   * deprecated; _deprecatedById must already be built by init().
   */
  private String getNewRuleId(String sDeprecatedRuleId) {
    IDeprecatedRuleDescription deprecated = _deprecatedById.get(sDeprecatedRuleId);
    if (deprecated != null) {
      return deprecated.getNewRuleId();
    }
    return null;
  }

  /**
   * Synchronized so concurrent first queries parse the providers only once; a re-entry from the
   * same thread, such as through getRule while equivalents load, returns at once because _rules is
   * already set.
   */
  private synchronized void init() {
    if (_rules != null) {
      return;
    }

    final PerformanceMeter meter = RuleProfiler.getMeter(RulesService.class, "RulesService.init");
    meter.start();
    try {
      // Copied before sorting so the list cached by getProviders keeps its loaded order.
      final List<IRuleDescriptionProvider> allProviders = new ArrayList<IRuleDescriptionProvider>(getProviders());

      Collections.sort(allProviders, new ProvidersComparator());

      List<IRuleDescription> rules = new ArrayList<IRuleDescription>();
      List<ICategoryDescription> categories = new ArrayList<ICategoryDescription>();
      List<IDeprecatedRuleDescription> deprecatedRules = new ArrayList<IDeprecatedRuleDescription>();
      DefaultRuleMap ruleMap = new DefaultRuleMap();

      // Errors are kept per kind, in insertion order and without duplicates, and are reported
      // together only after all state is built.
      Set<String> ruleErrors = new LinkedHashSet<String>();
      Set<String> categoryErrors = new LinkedHashSet<String>();
      Set<String> mappingErrors = new LinkedHashSet<String>();
      Set<String> deprecationErrors = new LinkedHashSet<String>();
      Set<String> equivalentsErrors = new LinkedHashSet<String>();
      for (IRuleDescriptionProvider provider : allProviders) {
        Logger.getLogger().debug(
            () -> "Reading rules definitions using provider id=" + provider.getProviderId());
        RuleDescriptionParser parser = new RuleDescriptionParser(provider);
        // Custom options come from the context and are applied to each parser only when present;
        // otherwise the parsers keep their defaults.
        final RuleParserUtil.RuleParsingOptions customOptions = RuleParserUtil.createCustomOptions(_context);
        if (customOptions != null) {
          parser.setOptions(customOptions);
        }

        parser.parse();

        rules.addAll(parser.getRules());
        categories.addAll(parser.getCategories());

        DeprecatedRuleParser deprecatedParser = new DeprecatedRuleParser(provider);
        if (customOptions != null) {
          deprecatedParser.setOptions(customOptions);
        }

        deprecatedRules.addAll(deprecatedParser.parseDeprecatedRules());

      }

      // Only entries the validator accepts are kept, and deprecations are checked against the
      // accepted rules, so which deprecations survive can depend on which rules passed.
      _rules = validateRules(rules, ruleErrors);
      _categories = validateCategories(categories, categoryErrors);
      deprecatedRules = validateDeprecations(_rules, deprecatedRules, deprecationErrors);

      // Built before the mapping loop because cloning and mapping receive this map and getRule
      // later uses it to follow deprecated ids.
      _deprecatedById = new HashMap<String, IDeprecatedRuleDescription>();

      for (IDeprecatedRuleDescription rule : deprecatedRules) {
        _deprecatedById.put(rule.getRuleId(), rule);
      }

      // Mapping files are applied one provider at a time in sorted order, and each is validated
      // against the rules and categories left by earlier providers' mappings, so a later file can
      // refer to clones or categories an earlier one created.
      for (IRuleDescriptionProvider provider : allProviders) {
        if (RuleMappingUtil.shouldApplyMappings(provider, _context)) {
          URL mappingFile = provider.getMappingFile();
          if (mappingFile != null) {
            Object[] params = { provider.getProviderId() };
            String sMessage = NLS.getFormatted(Messages.APPLYING_RULEMAP, params);
            Logger.getLogger().info(sMessage);
            RuleMappingParser ruleMapParser = new RuleMappingParser();
            final RuleParserUtil.RuleParsingOptions customOptions = RuleParserUtil.createCustomOptions(_context);
            if (customOptions != null) {
              ruleMapParser.setOptions(customOptions);
            }
            ruleMapParser.parseFile(mappingFile);
            IRuleMap providerRuleMap = ruleMapParser.getRuleMap();

            // Invalid entries are removed from this provider's map, with messages added to
            // mappingErrors, before the map is merged or applied.
            providerRuleMap = validateRuleMap(_rules, _categories, providerRuleMap, mappingErrors);

            ruleMap = ruleMap.mergeWith(providerRuleMap);
            // Clones are applied before rule mappings, and both steps receive the deprecation
            // table; only this provider's category mappings are applied next, and categories
            // referenced by new or cloned rules are then added.
            _rules = RuleMappingUtil.applyRuleClonning(_rules,
                providerRuleMap.getRuleClones(),
                _deprecatedById);

            _rules = RuleMappingUtil.applyRuleMapping(_rules,
                providerRuleMap.getRuleMappings(),
                _deprecatedById);

            Map<IRuleDescriptionProvider, List<ICategoryMapping>> currentCatMappings = new HashMap<IRuleDescriptionProvider, List<ICategoryMapping>>();
            currentCatMappings.put(provider, new ArrayList<ICategoryMapping>(providerRuleMap.getCategoryMappings()));
            _categories = RuleMappingUtil.applyCategoryMapping(_categories, currentCatMappings);

            _categories = RuleMappingUtil.applyNewCategoriesFromRuleMappingAngCloning(_rules,
                _categories);
          }
        }
      }

      _ruleMap = ruleMap;

      _rulesById = new HashMap<String, IRuleDescription>();
      _categoriesById = new HashMap<String, ICategoryDescription>();
      // Placeholder parents are added after all mappings so that categories introduced by mappings
      // also get their missing parents.
      _categories = createUnknownDescriptionForParentCategories(_categories);
      // Rules end up sorted by severity then id and categories by id, and both id maps are filled
      // from these sorted lists.
      Collections.sort(_rules, RULE_COMPARATOR);
      Collections.sort(_categories, CATEGORY_COMPARATOR);
      for (IRuleDescription rule : _rules) {
        _rulesById.put(rule.getRuleId(), rule);
      }

      for (ICategoryDescription category : _categories) {
        _categoriesById.put(category.getCategoryId(), category);
      }

      // Has to run after _rulesById and _deprecatedById are filled, because loading the
      // equivalents file resolves every id through getRule.
      if (isSuppressEquivalents()) {
        initializeSuppressionEquivalents(equivalentsErrors);
      }

      showValidationErrors(ruleErrors,
          categoryErrors,
          mappingErrors,
          deprecationErrors,
          equivalentsErrors);
    } finally {
      // The profiler meter is stopped even when parsing or mapping throws.
      meter.stop();
    }
  }

  private void showValidationErrors(Set<String> ruleErrors, Set<String> categoryErrors,
      Set<String> mappingErrors, Set<String> deprecationErrors, Set<String> equivalentsErrors) {

    // Errors can only be reported through a results service context, and any other context drops
    // them here; each non-empty kind becomes its own setup problem.
    if (!(_context instanceof IResultsServiceContext)) {
      return;
    }

    if (!ruleErrors.isEmpty()) {
      ((IResultsServiceContext)_context).reportSetupResult(new RulesValidationSetupProblem(
          ruleErrors,
          RulesValidationSetupProblem.ValidationType.RULES));
    }

    if (!categoryErrors.isEmpty()) {
      ((IResultsServiceContext)_context).reportSetupResult(new RulesValidationSetupProblem(
          categoryErrors,
          RulesValidationSetupProblem.ValidationType.CATEGORIES));
    }

    if (!mappingErrors.isEmpty()) {
      ((IResultsServiceContext)_context).reportSetupResult(new RulesValidationSetupProblem(
          mappingErrors,
          RulesValidationSetupProblem.ValidationType.MAPPINGS));
    }

    if (!deprecationErrors.isEmpty()) {
      ((IResultsServiceContext)_context).reportSetupResult(new RulesValidationSetupProblem(
          deprecationErrors,
          RulesValidationSetupProblem.ValidationType.DEPRECATIONS));
    }

    if (!equivalentsErrors.isEmpty()) {
      ((IResultsServiceContext)_context).reportSetupResult(new RulesValidationSetupProblem(
          equivalentsErrors,
          RulesValidationSetupProblem.ValidationType.EQUIVALENTS));
    }

  }

  /**
   * Adds a placeholder named UNKNOWN for each ancestor id that no category has, walking up from
   * every category until it reaches an existing id or the top. Example: with only A.B.C and
   * separator '.', if RuleUtil.getParentId yields A.B and then A, both are added. Adding each id
   * to categoryIds keeps a sibling from creating the same placeholder twice. Placeholders take the
   * child's separator and follow the original categories in the returned copy.
   */
  protected List<ICategoryDescription> createUnknownDescriptionForParentCategories(
      List<ICategoryDescription> categories) {
    List<ICategoryDescription> resultCategories = new ArrayList<ICategoryDescription>(categories);

    Set<String> categoryIds = new HashSet<String>();
    for (ICategoryDescription category : categories) {
      categoryIds.add(category.getCategoryId());
    }

    for (ICategoryDescription category : categories) {
      char separator = category.getSeparator();
      String sParentId = RuleUtil.getParentId(category.getCategoryId(), separator);
      while (sParentId != null && !categoryIds.contains(sParentId)) {
        resultCategories.add(new CategoryDescription(sParentId, "UNKNOWN", separator)); //$NON-NLS-1$
        categoryIds.add(sParentId);

        sParentId = RuleUtil.getParentId(sParentId, separator);
      }
    }

    return resultCategories;
  }

  /**
   * Each validate method runs a new validator, adds its messages to the given set and returns only
   * the accepted entries; the raw List cast adapts the validator's result type to the list types
   * used here.
   */
  private List<IRuleDescription> validateRules(List<IRuleDescription> rules, Set<String> errors) {
    final IRulesValidator.RulesValidationResult result = newValidator().validateRules(rules);
    errors.addAll(result.getErrors());
    return (List)result.getValid();
  }

  private List<ICategoryDescription> validateCategories(List<ICategoryDescription> categories,
      Set<String> errors) {

    final IRulesValidator.CategoriesValidationResult result = newValidator().validateCategories(categories);
    errors.addAll(result.getErrors());
    return (List)result.getValid();
  }

  private List<IDeprecatedRuleDescription> validateDeprecations(List<IRuleDescription> rules,
      List<IDeprecatedRuleDescription> deprRules, Set<String> errors) {

    final IRulesValidator.DeprecationsValidationResult result = newValidator()
        .validateDeprecations(rules, deprRules);
    errors.addAll(result.getErrors());
    return (List)result.getValid();
  }

  private IRuleMap validateRuleMap(List<IRuleDescription> rules,
      List<ICategoryDescription> categories, IRuleMap ruleMap, Set<String> errors) {
    final IRulesValidator.RuleMapValidationResult result = newValidator().validateRuleMap(rules,
        categories,
        ruleMap);
    errors.addAll(result.getErrors());
    return result.getValid();
  }

  /**
   * Severity is compared first with UInteger.compare, and the rule id breaks ties, so rules of
   * equal severity are ordered by id.
   */
  private static Comparator<IRuleDescription> RULE_COMPARATOR = new Comparator<IRuleDescription>() {

    public int compare(IRuleDescription rule1, IRuleDescription rule2) {
      int result = UInteger.compare(rule1.getSeverity(), rule2.getSeverity());
      if (result == 0) {
        result = rule1.getRuleId().compareTo(rule2.getRuleId());
      }
      return result;
    }
  };

  private static Comparator<ICategoryDescription> CATEGORY_COMPARATOR = new Comparator<ICategoryDescription>() {

    public int compare(ICategoryDescription cat1, ICategoryDescription cat2) {
      return cat1.getCategoryId().compareTo(cat2.getCategoryId());
    }
  };

  /**
   * Groups are read into shared sets and then copied into one list per id, so each id gets its own
   * list of the set's members at this point.
   */
  private void initializeSuppressionEquivalents(final Set<String> errors) {
    Map<String, Set<String>> suppressionEquivalentsGroups = new HashMap<String, Set<String>>();
    addSuppressionEquivalentsFromFile(suppressionEquivalentsGroups, errors);

    _suppressionEquivalentsGroups = new HashMap<String, List<String>>();
    for (Map.Entry<String, Set<String>> entry : suppressionEquivalentsGroups.entrySet()) {
      List<String> equivalents = new ArrayList<String>(entry.getValue().size());
      equivalents.addAll(entry.getValue());
      _suppressionEquivalentsGroups.put(entry.getKey(), equivalents);
    }
  }

  /**
   * A non-empty suppression.equivalents.file preference is required. A true
   * suppression.equivalents.enabled preference then turns the feature on at once. Otherwise the
   * test configuration's suppress.equivalents property decides, and false results when there is no
   * test configuration context, no configuration or no such property.
   */
  private boolean isSuppressEquivalents() {
    String suppressionEquivalentsFileNameProp = _context.getPreferences().getProperty(
        "suppression.equivalents.file");
    if (UString.isEmpty(suppressionEquivalentsFileNameProp)) {
      return false;
    }
    String suppressionEquivalentsEnabledProp = _context.getPreferences().getProperty(
        "suppression.equivalents.enabled");
    if (Boolean.parseBoolean(suppressionEquivalentsEnabledProp)) {
      // if set, this one will take precedence over the SuppressEquivalentsFilter 'suppress.equivalents' property in test configuration
      return true;
    }
    if (!(_context instanceof ITestConfigurationServiceContext)) {
      return false;
    }
    final ITestConfigurationServiceContext testContext = (ITestConfigurationServiceContext)_context;
    ITestConfiguration configuration = testContext.getTestConfiguration();
    if (configuration != null) {
      Properties config = configuration.getProperties();
      String suppressEquivalentsProp = config.getProperty("suppress.equivalents");
      if (suppressEquivalentsProp != null) {
        return Boolean.parseBoolean(suppressEquivalentsProp);
      }
    }
    return false;
  }

  /**
   * Read once at class load through Boolean.getBoolean; when false, unknown ids in the equivalents
   * file are kept without any error.
   */
  private static boolean VALIDATE_RULE_EQUIVALENTS = Boolean
      .getBoolean("parasoft.validate.rule.equivalents");

  @SuppressWarnings("boxing")
  private void addSuppressionEquivalentsFromFile(
      Map<String, Set<String>> suppressionEquivalentsGroups, Set<String> errors) {

    final PerformanceMeter meter = RuleProfiler.getMeter(RulesService.class,
        "RulesService.eq-init-file");
    meter.start();

    // Here the file name is read with variables resolved, while isSuppressEquivalents only checked
    // that the raw preference is non-empty.
    String suppressionEquivalentsFileName = VariablesResolverUtil.getResolvedProperty(
        "suppression.equivalents.file",
        _context);
    if (UString.isEmpty(suppressionEquivalentsFileName)) {
      return;
    }
    File suppressionEquivalentsFile = new File(suppressionEquivalentsFileName);
    if (!suppressionEquivalentsFile.isFile()) {
      Logger.getLogger().error(
          "Equivalents file doesn't exits: " + suppressionEquivalentsFileName);
      return;
    }
    try {
      String[] lines = UIO.toLines(suppressionEquivalentsFile);
      for (String line : lines) {
        // Java's split drops trailing empty strings, so "A," and a blank line both give one
        // element and are skipped; only lines naming two or more ids form a group.
        String[] rulesIds = line.split(",");
        if (rulesIds.length >= 2) {
          //rulesIds.length may be 1 if line ends with comma
          Set<String> finalSet = new HashSet<String>();
          for (String ruleId : rulesIds) {
            ruleId = ruleId.trim();
            // Each trimmed id goes through getRule, so a deprecated id is replaced by the id of
            // the rule it resolves to; an unknown id is kept as written.
            IRuleDescription rule = getRule(ruleId);
            if (rule == null) {
              if (VALIDATE_RULE_EQUIVALENTS) {
                String errorMessage = NLS.getFormatted(Messages.UNKNOWN_RULE_EQUIVALENT_ID,
                    new Object[] { ruleId });
                errors.add(errorMessage);
                Logger.getLogger().warn(errorMessage);
              }
            } else {
              ruleId = rule.getRuleId();
            }
            finalSet.add(ruleId);
            // put returns the set this id joined on an earlier line, and that set's members are
            // merged into this line's set. Example: after the line "A,B", A and B both map to {A,
            // B}; for a later line "B,C", B and then C map to the new set, which becomes {A, B,
            // C}.
            Set<String> oldSet = suppressionEquivalentsGroups.put(ruleId, finalSet);
            if (oldSet != null) {
              finalSet.addAll(oldSet);
            }
          }
        }
      }
    } catch (IOException e) {
      // A read failure is logged rather than thrown, so init() goes on without groups from this
      // file.
      Logger.getLogger().error(
          "Cannot read rules equivalents from: " + suppressionEquivalentsFile.getAbsolutePath(), //$NON-NLS-1$
          e);
    }

    meter.stop();
  }
}
