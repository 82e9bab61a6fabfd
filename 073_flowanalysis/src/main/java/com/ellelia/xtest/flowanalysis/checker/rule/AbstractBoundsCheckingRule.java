package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.backward.array.EmptyBoundsCheckingExtension;
import com.ellelia.xtest.flowanalysis.rules.backward.array.IBoundsCheckingRuleExtension;
import com.ellelia.xtest.flowanalysis.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.LinkedHashMap;

/**
 * Implementation of {@link com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor} for rules which
 * extend functionality of {@link ImportantValuesRule} with additional logic.
 *
 */
public abstract class AbstractBoundsCheckingRule extends ImportantValuesRule {

  /**
   * All three fields are set once in the constructor and never reassigned.
   */
  private final IExtensionStrategy _extensionStrategy;
  private final MessageDumpingContext _dumpingContext;
  private final IntegerInterval _initialAllowedIndexesInterval;

  /**
   * @param sAnalyzerId - analyzer id
   * @param ruleDescription - description of the rule
   * @param sTrackedRegionId - id of plugin identifying tracked regions
   * @param sImportantValuesId - id of Important Value Plugin
   * @param extensionStrategy - object responsible for creating extensions
   * @param dumpingContext - allows to dump various information contained in context of analysis to
   * the report
   * @param initialAllowedIndexesInterval - initial allowed indexes interval
   */
  protected AbstractBoundsCheckingRule( String sAnalyzerId, IRuleDescription ruleDescription,
                                        String sTrackedRegionId, String sImportantValuesId,
                                        IExtensionStrategy extensionStrategy,
                                        MessageDumpingContext dumpingContext,
                                        IntegerInterval initialAllowedIndexesInterval ) {
    super( sAnalyzerId, ruleDescription, sTrackedRegionId, sImportantValuesId );
    _dumpingContext = dumpingContext;
    _initialAllowedIndexesInterval = initialAllowedIndexesInterval;
    _extensionStrategy = extensionStrategy;
  }

  /**
   * Rule always using the given extension.
   */
  protected AbstractBoundsCheckingRule( String sAnalyzerId, IRuleDescription ruleDescription,
                                        String sTrackedRegionId, String sImportantValuesId,
                                        final IBoundsCheckingRuleExtension extension,
                                        MessageDumpingContext dumpingContext,
                                        IntegerInterval initialAllowedIndexesInterval ) {
    this( sAnalyzerId, ruleDescription, sTrackedRegionId, sImportantValuesId, new IExtensionStrategy() {
      @Override
      public IBoundsCheckingRuleExtension getExtension( String sCompleteId, ParameterizableMap params ) {
        return extension;
      }
    }, dumpingContext, initialAllowedIndexesInterval );
  }

  /**
   * @return new instance of {@link IBoundsCheckingRuleExtension} using parameters of a rule provided
   * by the user.
   */
  protected final IBoundsCheckingRuleExtension getExtension( ParameterizableMap params ) {
    // Each call asks the strategy for an extension, so per-rule user parameters take effect on
    // every request.
    IBoundsCheckingRuleExtension extension = _extensionStrategy.getExtension( getRuleDescription().getRuleId(),
                                                                              params );
    // This map is mutated in place, and the region entry is added as a side effect of getting an
    // extension.
    LinkedHashMap<String, String> trackedVariablesMessages = getTrackedVariablesMessages();
    String sTrackedRegion = extension.getTrackedRegionId();
    // A null region id leaves the map untouched, as with extensions that track no region.
    if( sTrackedRegion != null ) {
      // The fixed key means a later call replaces the earlier region id instead of adding a second
      // entry.
      trackedVariablesMessages.put( "Tracked variables", sTrackedRegion );
    }
    return extension;
  }

  public final MessageDumpingContext getDumpingContext() {
    return _dumpingContext;
  }

  public final IntegerInterval getInitialAllowedIndexesInterval() {
    return _initialAllowedIndexesInterval;
  }

  /**
   * Used to create instances of {@link IBoundsCheckingRuleExtension}.
   */
  public static interface IExtensionStrategy {

    /**
     * @param sCompleteId id of a rule which provided parameters refer to
     * @param params - parameter values provided by the user
     * @return new instance of {@link IBoundsCheckingRuleExtension}
     */
    IBoundsCheckingRuleExtension getExtension( String sCompleteId, ParameterizableMap params );
  }

  /**
   * Used to create instances of {@link IBoundsCheckingRuleExtension} which do not implement
   * any additional logic.
   */
  public static final IExtensionStrategy EMPTY_STRATEGY = new IExtensionStrategy() {
    // Ignores both the id and the parameters and always returns the one shared instance.
    @Override
    public IBoundsCheckingRuleExtension getExtension( String sCompleteId,
                                                      ParameterizableMap params ) {
      return EmptyBoundsCheckingExtension.INSTANCE;
    }
  };
}
