/*
 * Supplies the rule structure URL and help directory for a coding-standards tool, and lets
 * subclasses define resource-leak rules. A rule's getEnforcer turns a parameter map into a
 * ResourceLeaksRuleEnforcer. It goes through getParametersBundle, which reuses the last derived
 * bundle while the map stays equal. Otherwise it builds a new ParametersBundle, which reads the
 * flags, asks getRuleEnforcerParameters for a parameters object, loads the built-in open-resource
 * models for getToolId, and derives a resource matcher and modelers builder from them.
 * ClosingResourceParameters is a separate parameters object that checks that one given resource
 * descriptor gets closed.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractResourceLeaksRule;
import com.ellelia.xtest.flowanalysis.checker.rule.ResourceLeaksParameters;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.leaks.ResourceLeaksRuleEnforcer;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.CompositeModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.ResourceModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.UModelInterpreter;
import com.ellelia.xtest.language.api.models.nls.ClassResourceProvider;
import com.ellelia.xtest.language.api.models.nls.IResourceProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Defines the strategy for combining coding standards and global settings in the creation of rule
 * descriptors/enforcers. It's specified by the CS or API plugin that's using FA.
 */
abstract public class CodingStandardsFARuleStrategy {
  /**
   * Both fields are set once by the constructor and returned unchanged by the getters; either may
   * be null if the subclass passes null.
   */
  private final URL _structureUrl;
  private final File _helpDir;

  protected CodingStandardsFARuleStrategy(URL structureUrl, File helpDir) {
    _structureUrl = structureUrl;
    _helpDir = helpDir;
  }

  /**
   * Hook for initializing the strategy.
   */
  public void initialize() {
  }

  /**
   * @return URL of the XML model file that contains the rule's structure definition.
   */
  public URL getStructureUrl() {
    return _structureUrl;
  }

  /**
   * @return Directory containing the tool's non-internationalized help HTML files.
   */
  public File getNonIntlHelpDir() {
    return _helpDir;
  }

  /**
   * @return Tool/CS ID of this rule strategy.
   */
  abstract public int getToolId();

  /**
   * @return Delimiter that's used to separate values in the FATrackedVariables violation.
   */
  abstract public char getPathSeparator();

  /**
   * Rule descriptor that's simpler to extend and customize than the "real" IFARules.
   */
  public abstract static class ResourceLeaksRule extends AbstractResourceLeaksRule {

    /**
     * Passed unchanged to every enforcer this rule creates; the two-argument constructor fixes it
     * at 1.
     */
    private final int _maxPenalty;

    // Configuration cache
    private ParametersBundle _cachedParametersBundle;
    /**
     * The map the cached bundle was derived from; it starts null, so the first getParametersBundle
     * call always builds a bundle under the usual equals contract.
     */
    private ParameterizableMap _cachedParameters;

    /**
     * Constructor using a maximum penalty of 1.
     */
    public ResourceLeaksRule(String sAnalyzerId, IRuleDescription ruleDescription) {
      this(sAnalyzerId, ruleDescription, 1);
    }

    public ResourceLeaksRule(String sAnalyzerId, IRuleDescription ruleDescription, int maxPenalty) {
      super(sAnalyzerId, ruleDescription);
      _maxPenalty = maxPenalty;
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
      // Rules called with equal maps share one bundle, and so share the same matcher, modelers
      // builder and rule parameters.
      ParametersBundle bundle = getParametersBundle(params);
      // The anonymous enforcer reports this rule as its descriptor and answers false to
      // dontConsiderStoringOfResourcesToFields. Extra model streams come from the
      // getStoreResourceModelStreams hook.
      return new ResourceLeaksRuleEnforcer(bundle.getResourceMatcher(), bundle.getModelersBuilder(),
          bundle.getRuleParameters(), getStoreResourceModelStreams(), params, _maxPenalty) {
        @Override
        public IRuleDescriptor getDescriptor() {
          return ResourceLeaksRule.this;
        }

        @Override
        public boolean dontConsiderStoringOfResourcesToFields() {
          return false;
        }
      };
    }

    @Override
    protected ParameterizableMap getRuleParametersMap() {
      // Each added entry is read from the test configuration, with the given value as fallback.
      // The keys match those ParametersBundle later reads, except the raw resources-API key.
      ParameterizableMap map = super.getRuleParametersMap();

      RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map, "patternNameMethodsStore",
          false);
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map,
          "nonMemberMethodsStoreResource", false);
      // If the regex is matched against a whole name, "set" and "setValue" fit it because "V" is
      // not lowercase, while "settle" does not.
      RuleTestConfigParamsReader.addParamFromTestConfig(this, map, "patternName",
          "[Ss]et([^a-z].*|)", null);
      RuleTestConfigParamsReader.addRawParamFromTestConfig(map,
          "com.ellelia.xtest.checker.flowanalysis.resources.apis", "");
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map, "fieldsStoreResources",
          false);
      return map;
    }

    /**
     * Hook for preventing creation of the lost resource methods model interpreter.
     */
    protected InputStream getNoStoreResourceUrl() {
      // Returning null keeps the default of no lost-resource-methods interpreter; subclasses
      // supply a stream to enable one.
      return null;
    }

    /**
     * Hook for loading supplementary XML from a separate stream.
     */
    protected InputStream[] getStoreResourceModelStreams() {
      // The default adds no supplementary models; the result is passed to each new enforcer.
      return UIO.EMPTY_MODEL_STREAMS;
    }

    /**
     * @return Memory location to use; null if none.
     */
    protected ResourceMethodDescriptor getMemoryDescriptor(
        Map<String, Boolean> dontReportAtTerminationMap) {
      // Called lazily by the parameters object from getRuleEnforcerParameters, with that object's
      // do-not-report-at-termination map.
      return null;
    }

    /**
     * @return Resource provider; default implementation
     *         returns <code>new ClassResourceProvider(getClass())</code>. Override to use a
     *         different resource provider, e.g. one which allows for HTML-format resource bundles.
     */
    protected IResourceProvider getResourceProvider() {
      // A new provider is created on each call; ParametersBundle calls this twice per bundle.
      return new ClassResourceProvider(getClass());
    }

    @Override
    public String getDefaultCauseMessage() {
      return Messages.LEAK_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
    }

    @Override
    public String getDefaultPointMessage() {
      return Messages.LEAK_RULE_SHOW_ASSERTION_FAILS_MESSAGE;
    }

    @Override
    public String getTrackedVariablesMessage() {
      return Messages.LEAK_RULE_VALUE;
    }

    @Override
    public String[] getErrorMessagePatterns() {
      return new String[] { Messages.ParameterizableResourceLeaksRule_Error_Message_Pattern };
    }

    protected boolean getBooleanValue(ParameterizableMap params, String key,
        boolean defaultValue) {
      // A null result is replaced by defaultValue, so callers always get a primitive boolean.
      Boolean result = params.getBooleanValue(key);

      if (result == null) {
        return defaultValue;
      }

      return result;
    }

    protected ResourceLeaksParameters getRuleEnforcerParameters(
        boolean thirdPartyMethodsStoreAny,
        boolean thirdPartyMethodsStoreHostingParams,
        boolean thirdPartyMethodsStoreNamePattern,
        String thirdPartyMethodsPattern,
        boolean fieldsCanStoreResources) {
      // The three customizations pair the open, close and check resource model aspects with
      // functions that map an API index to that aspect's preference key. The first argument is the
      // store-by-any-third-party-method flag.
      return new ResourceLeaksParameters(thirdPartyMethodsStoreAny, new ResourceLeaksParameters.ModelMethodsCustomization[] {
          new ResourceLeaksParameters.ModelMethodsCustomization(ModelAspectId.OPEN_RESOURCE_MODEL) {
            @Override
            protected String getPreferencesKey(int apiIndex) {
              return UFlowAnalysisPreferences.getAllocationMethodsPreferenceKey(apiIndex);
            }
          },
          new ResourceLeaksParameters.ModelMethodsCustomization(ModelAspectId.CLOSE_RESOURCE_MODEL) {
            @Override
            protected String getPreferencesKey(int apiIndex) {
              return UFlowAnalysisPreferences.getCloseMethodsPreferenceKey(apiIndex);
            }
          },
          new ResourceLeaksParameters.ModelMethodsCustomization(ModelAspectId.CHECK_RESOURCE_MODEL) {
            @Override
            protected String getPreferencesKey(int apiIndex) {
              return UFlowAnalysisPreferences.getCheckMethodsPreferenceKey(apiIndex);
            }
          } },
          "com.ellelia.xtest.checker.flowanalysis.resources.apis") {
        // Caches the hook's result per parameters object.
        private ResourceMethodDescriptor _memoryDescriptor = null;

        @Override
        public ResourceMethodDescriptor getMemoryDescriptor() {
          // Only a non-null result is cached, so a hook that returns null is asked again on every
          // call.
          if (_memoryDescriptor == null) {
            _memoryDescriptor = ResourceLeaksRule.this.getMemoryDescriptor(_dontReportAtTerminationMap);
          }
          return _memoryDescriptor;
        }

        // These accessors only return the values captured from the method's arguments when the
        // object was built.
        public boolean isResourceStoredByThirdPartyMethodsWithHostingParams() {
          return thirdPartyMethodsStoreHostingParams;
        }

        public boolean isResourceStoredByThirdPartyMethodsWithNamePattern() {
          return thirdPartyMethodsStoreNamePattern;
        }

        public String getThirdPartyMethodsPattern() {
          return thirdPartyMethodsPattern;
        }

        // Reflects the fieldsStoreResources flag read by ParametersBundle.
        @Override
        public boolean doFieldsStoreResource() {
          return fieldsCanStoreResources;
        }
      };
    }

    /**
     * Selects which built-in open-resource XML models ParametersBundle loads.
     */
    abstract protected int getToolId();

    @SuppressWarnings("synthetic-access")
    synchronized private ParametersBundle getParametersBundle(ParameterizableMap params) {
      // Comparison is by equals, not identity, so an equal but distinct map reuses the bundle.
      // Synchronization keeps the bundle and its source map consistent when enforcers are
      // requested concurrently.
      if (!params.equals(_cachedParameters)) {
        _cachedParametersBundle = new ParametersBundle(params);
        _cachedParameters = params;
      }

      return _cachedParametersBundle;
    }

    /**
     * Rule parameters, resource matcher and modelers builder derived from one parameter map.
     */
    private class ParametersBundle {
      private final ResourceLeaksParameters _ruleParams;
      private final AbstractMethodMatcher _resourceMatcher;
      private final IModelersBuilder<ModelMethodDescriptor> _modelersBuilder;

      @SuppressWarnings("synthetic-access")
      ParametersBundle(ParameterizableMap params) {
        boolean thirdPartyMethodsStoreAny = params.getBooleanValue("storeByTPMethods");

        // Missing flags fall back to false through getBooleanValue.
        boolean thirdPartyMethodsStoreHostingParams = getBooleanValue(params,
            "nonMemberMethodsStoreResource", false);
        boolean thirdPartyMethodsStoreNamePattern = getBooleanValue(params,
            "patternNameMethodsStore", false);
        String thirdPartyMethodsPattern = params.getStringValue("patternName");
        // Uses the same pattern as the default registered in getRuleParametersMap, so a missing
        // entry behaves like an unset one.
        if (thirdPartyMethodsPattern == null) {
          thirdPartyMethodsPattern = "[Ss]et([^a-z].*|)"; // call pattern matcher for all matching names
        }
        boolean fieldsCanStoreResourcesFlag = getBooleanValue(params, "fieldsStoreResources",
            false);

        _ruleParams = getRuleEnforcerParameters(thirdPartyMethodsStoreAny,
            thirdPartyMethodsStoreHostingParams, thirdPartyMethodsStoreNamePattern,
            thirdPartyMethodsPattern, fieldsCanStoreResourcesFlag);

        // One array of built-in models feeds both the matcher and the modelers builder, together
        // with the same kind of resource provider.
        InputStream[] builtinModels = UModels.getXmlModels(ModelAspectId.OPEN_RESOURCE_MODEL,
            getToolId());
        _resourceMatcher = _ruleParams.getResourceMatcher(builtinModels,
            getResourceProvider());
        _modelersBuilder = _ruleParams.getModelersBuilder(builtinModels,
            getResourceProvider());
      }

      ResourceLeaksParameters getRuleParameters() {
        return _ruleParams;
      }

      AbstractMethodMatcher getResourceMatcher() {
        return _resourceMatcher;
      }

      IModelersBuilder<ModelMethodDescriptor> getModelersBuilder() {
        return _modelersBuilder;
      }
    }
  }

  /**
   * Resource leak parameters for checking that a given resource gets closed.
   */
  public static class ClosingResourceParameters extends ResourceLeaksParameters {

    /**
     * Returned as the memory descriptor, so analysis tracks this specific resource instead of one
     * chosen by a rule hook.
     */
    private final ResourceMethodDescriptor _resourceMethodDescriptor;

    public ClosingResourceParameters(ResourceMethodDescriptor resourceMethodDescriptor) {
      // The store-by-third-party-methods flag is fixed to true. Only close and safe-method models
      // are customized, each with its own preference key per API index.
      super(true, new ResourceLeaksParameters.ModelMethodsCustomization[] {
          new ResourceLeaksParameters.ModelMethodsCustomization(ModelAspectId.CLOSE_RESOURCE_MODEL) {
            @Override
            protected String getPreferencesKey(int apiIndex) {
              return UFlowAnalysisPreferences.getCloseMethodsPreferenceKey(apiIndex);
            }
          },
          new ResourceLeaksParameters.ModelMethodsCustomization(
              ModelAspectId.SAFE_METHOD_RESOURCE_MODEL) {
            @Override
            protected String getPreferencesKey(int apiIndex) {
              return UFlowAnalysisPreferences.getSafeMethodsPreferenceKey(apiIndex);
            }
          } },
          "com.ellelia.xtest.checker.flowanalysis.resources.apis");
      _resourceMethodDescriptor = resourceMethodDescriptor;
    }

    @Override
    public ResourceMethodDescriptor getMemoryDescriptor() {
      return _resourceMethodDescriptor;
    }

    @Override
    protected IModelInterpreter getInterpreter(ResourceModelInterpreter.IResourceMethodFilter listener) {
      // The interpreter for the return-non-null aspect is combined with the superclass interpreter
      // into one composite interpreter.
      IModelInterpreter[] result = UModelInterpreter.getModelInterpreters(
          new ModelAspectId[] { ModelAspectId.RETURN_NON_NULL });

      return CompositeModelInterpreter.create(UArrays.add(result, super.getInterpreter(listener), IModelInterpreter.class));
    }

    @Override
    protected IMethodDescriptor.LValueDescriptor getAffectedDescriptor() {
      // Marks the affected value as the l-value the resource methods act on.
      return IMethodDescriptor.LValueDescriptor.AFFECTED;
    }
  }

  /**
   * @return Memory location to use; null if none.
   */
  protected ResourceMethodDescriptor getMemoryDescriptor(Map dontReportAtTerminationMap) {
    // Outer-level default with a raw Map; it is not the hook that ResourceLeaksRule parameter
    // objects call.
    return null;
  }
}
