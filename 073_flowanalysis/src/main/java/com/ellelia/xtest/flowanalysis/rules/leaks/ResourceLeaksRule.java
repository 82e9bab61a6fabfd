/*
 * Builds the checking object for a resource-leak rule from a parameter map. getEnforcer gets a
 * ParametersBundle, cached for the last equal map under the instance lock. The bundle makes
 * ResourceLeaksParameters through getRuleEnforcerParameters, then derives a resource matcher and a
 * modelers builder from the built-in open-resource XML models. The returned enforcer is an
 * anonymous subclass that names this rule as its descriptor. Subclasses plug in extra model
 * streams and a memory descriptor through the overridable hooks, while the message getters return
 * fixed Messages constants.
 */
package com.ellelia.xtest.flowanalysis.rules.leaks;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractResourceLeaksRule;
import com.ellelia.xtest.flowanalysis.checker.rule.ResourceLeaksParameters;
import com.ellelia.xtest.flowanalysis.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.xtest.flowanalysis.checker.standards.Messages;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;
import com.ellelia.xtest.language.api.models.UModels;

import java.io.InputStream;
import java.util.Map;

public abstract class ResourceLeaksRule extends AbstractResourceLeaksRule {

  /**
   * Set once at construction and handed to every enforcer this rule creates.
   */
  private final int _maxPenalty;

  /**
   * This field and the one below form a cache pair: the bundle belongs to the map held in
   * _cachedParameters, and both are written together inside the synchronized getParametersBundle.
   */
  private ParametersBundle _cachedParametersBundle;
  private ParameterizableMap _cachedParameters;

  /**
   * Domyślna maksymalna kara: 1.
   */
  public ResourceLeaksRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    this(sAnalyzerId, ruleDescription, 1);
  }

  public ResourceLeaksRule(
    String sAnalyzerId,
    IRuleDescription ruleDescription,
    int maxPenalty) {
    super(sAnalyzerId, ruleDescription);
    _maxPenalty = maxPenalty;

  }

  /**
   * A new enforcer is made on every call, but calls with equal maps share one bundle, so they
   * reuse its matcher, modelers builder and rule parameters; the raw map is also passed on.
   */
  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    ParametersBundle bundle = getParametersBundle(params);

    return new ResourceLeaksRuleEnforcer(
      bundle.getResourceMatcher(),
      bundle.getModelersBuilder(),
      bundle.getRuleParameters(),
      getStoreResourceModelStreams(),
      params,
      _maxPenalty) {

      @Override
      public IRuleDescriptor getDescriptor() {
        return ResourceLeaksRule.this;
      }

      // Fixed to false for every enforcer made here.
      @Override
      public boolean dontConsiderStoringOfResourcesToFields() {
        return false;
      }

    };
  }

  /**
   * Adds two settings read from the test configuration to the superclass map, only when
   * areStoreParametersUsed() is true: the boolean "patternNameMethodsStore" and "patternName".
   */
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    final ParameterizableMap map = super.getRuleParametersMap();
    if (areStoreParametersUsed()) {
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map, "patternNameMethodsStore");
      RuleTestConfigParamsReader.addParamFromTestConfig(this, map, "patternName");
    }
    return map;
  }

  /**
   * Nadpisać to metodę, aby określić własne modele zasobów, które powinny
   * być śledzone analogicznie do zwolnionych zasobów. W normalnych przypadkach - niepotrzebne.
   * @return strumienie modeli zasobów (domyślnie pusta tablica)
   */
  protected InputStream[] getStoreResourceModelStreams() {
    // Default of no extra models; subclasses return streams to add their own.
    return UIO.EMPTY_MODEL_STREAMS;
  }

  /**
   * Nadpisać to metodę, aby określić klasy API obsługi pamięci, które powinny być śledzone analogicznie do zwolnionych zasobów.
   * W normalnych przypadkach - niepotrzebne.
   * @param dontReportAtTerminationMap - mapa do wypełnienia
   * @return deskryptor metod jednej metody do obsługi pamięci (lub null)
   */
  protected ResourceMethodDescriptor getMemoryDescriptor(Map<String, Boolean> dontReportAtTerminationMap) {
    return null;
  }

  /*================ Właściwości wiadomości ================*/

  @Override
  public String getDefaultCauseMessage() {
    return Messages.LEAK_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.LEAK_RULE_SHOW_ASSERTION_FAILS_MESSAGE;
  }

  /** Szablon wiadomości nazwy zmiennej przy raportowaniu błędu */
  @Override
  public String getTrackedVariablesMessage() {
    return Messages.LEAK_RULE_VALUE;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.ParameterizableResourceLeaksRule_Error_Message_Pattern };
  }

  /*================ Metody pomocnicze ================*/

  protected boolean getBooleanValue(ParameterizableMap params, String key, boolean defaultValue) {
    // A null result from the map falls back to defaultValue, so a missing key with a default of
    // true yields true.
    Boolean result = params.getBooleanValue(key);

    if (result == null) {
      return defaultValue;
    }

    return result.booleanValue();
  }

  /**
   * Builds the leak parameters with the given store flag, false for the second flag, and three
   * customizations (open, close and check resource aspects), each mapping an API index to its own
   * preference key.
   */
  protected ResourceLeaksParameters getRuleEnforcerParameters(final boolean thirdPartyMethodsStoreAny,
                                                              String thirdPartyMethodsPattern) {

    return new ResourceLeaksParameters(
      thirdPartyMethodsStoreAny,
      false,
      new ResourceLeaksParameters.ModelMethodsCustomization[] {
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

      // Lazy cache of the subclass hook's result; null marks "not computed", so a hook that
      // returns null is called again on every request.
      private ResourceMethodDescriptor _memoryDescriptor = null;

      @Override
      public ResourceMethodDescriptor getMemoryDescriptor() {
        if (_memoryDescriptor == null) {
          // Passes the inherited _dontReportAtTerminationMap so the hook can fill it while
          // building the descriptor.
          _memoryDescriptor = ResourceLeaksRule.this.getMemoryDescriptor(_dontReportAtTerminationMap);
        }
        return _memoryDescriptor;
      }
    };
  }

  /**
   * The first call always builds, because _cachedParameters starts null and an equal map cannot be
   * null under the equals contract. A map that differs from the last one replaces the cached
   * bundle, so alternating between two maps rebuilds on each switch.
   */
  private synchronized ParametersBundle getParametersBundle(ParameterizableMap params) {
    if (!params.equals(_cachedParameters)) {
      _cachedParametersBundle = new ParametersBundle(params);
      _cachedParameters = params;
    }

    return _cachedParametersBundle;
  }

  /**
   * Pakiet parametrów.
   * Zbuduj deskryptory wykorzystywane podczas uruchamiania reguł.
   */
  private class ParametersBundle {

    private final ResourceLeaksParameters _ruleParams;
    private final AbstractMethodMatcher _resourceMatcher;
    private final IModelersBuilder<ModelMethodDescriptor> _modelersBuilder;

    /**
     * Rule parameters must be built first, since both the matcher and the modelers builder come
     * from them, using the same array of built-in open-resource model streams.
     */
    ParametersBundle(ParameterizableMap params) {
      boolean thirdPartyMethodsStoreAny = params.getBooleanValue("storeByTPMethods").booleanValue();
      String thirdPartyMethodsPattern = params.getStringValue("patternName");

      _ruleParams = getRuleEnforcerParameters(thirdPartyMethodsStoreAny, thirdPartyMethodsPattern);

      InputStream[] builtinModels = UModels.getXmlModels(ModelAspectId.OPEN_RESOURCE_MODEL);
      _resourceMatcher = _ruleParams.getResourceMatcher(builtinModels);
      _modelersBuilder = _ruleParams.getModelersBuilder(builtinModels);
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
