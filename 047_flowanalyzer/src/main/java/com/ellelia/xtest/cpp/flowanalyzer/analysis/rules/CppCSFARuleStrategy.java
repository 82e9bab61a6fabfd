/*
 * Builds and caches the array of flow analysis rules to run for C++, and supplies helpers that
 * rule enforcers share: model resource streams, a memory resource descriptor, a tainted data model
 * factory and composite method visibility thresholds. getEnabledRules has init load every rule
 * description of the C++ flow analyzer once. It then either returns a lone precondition rule when
 * precondition output is active, or uses getRules to instantiate, by reflection, the descriptions
 * switched on in the test configuration, keeping only licensed ones. The description map and the
 * rule array stay cached on INSTANCE until clear is called, while the rules service is cached in a
 * static field that clear leaves alone.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.StartsWithMatcher;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.rules.RulesService;
import com.ellelia.xtest.cpp.flowanalyzer.CppFlowAnalyzer;
import com.ellelia.xtest.cpp.flowanalyzer.UCppFlowAnalysis;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.precondition.CppPreconditionPresentationProvider;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.checker.rule.UnreachableCodeRule;
import com.ellelia.xtest.flowanalysis.precondition.argument.presentation.UPresentation;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRule;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.CtestPreconditionSettings;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.precondition.io.PreConditionReader;
import com.ellelia.xtest.flowanalysis.precondition.utils.UPrecondition;
import com.ellelia.xtest.flowanalysis.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.xtest.flowanalysis.rules.CompositeMethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.IMethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.MemberMethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.MethodVisibilityThreshold;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Configuration helper class holding diffrent methods that are used in enforcers
 * for adjusting rule analysis to C++
 */
public class CppCSFARuleStrategy {

  /**
   * Rule descriptions keyed by rule id, in the order the rules service returned them; null until
   * init runs and again after clear.
   */
  private Map<String, IRuleDescription> _allFARules;
  /**
   * Cached result of createEnabledRules; the same array is handed to every caller until clear
   * resets it to null.
   */
  private Rule[] _enabledAndLicensedRules;

  /**
   * Private so that INSTANCE is the only instance and its caches are the ones every caller
   * reaches.
   */
  private CppCSFARuleStrategy() {}

  /**
   * Fills the description map only on the first call after construction or after clear; later
   * calls return at once, so a different context passed later does not change which descriptions
   * are loaded.
   */
  private void init (ITestConfigurationServiceContext context){
    if ( null != _allFARules )
      return;

    _allFARules = new LinkedHashMap<>();
    // Only rules registered under the C++ flow analyzer's id are loaded; if a rule id repeats, the
    // later description replaces the earlier value but keeps the first one's position in iteration
    // order.
    for ( IRuleDescription description : getRulesService( context ).getRules( CppFlowAnalyzer.FLOW_ANALYZER_INFO.getId() ) ){
      _allFARules.put( description.getRuleId(), description );
    }
  }

  /**
   * Returns enabled and licensed flow analysis rules for the given context 
   */
  public Rule[] getEnabledRules( ITestConfigurationServiceContext context ){

    init( context );
    // Checked a second time inside the lock so that a caller who waited for the lock reuses the
    // array built by the caller before it instead of building another.
    if ( null == _enabledAndLicensedRules ){
      synchronized ( this ) {
        if ( null == _enabledAndLicensedRules ){
          _enabledAndLicensedRules = createEnabledRules( context );
        }
      }
    }

    return _enabledAndLicensedRules;
  }

  private Rule[] createEnabledRules( ITestConfigurationServiceContext context ){

    // Repeating init here does nothing when the map is already loaded.
    init( context );
    List<Rule> enabledAndLicensedRules = new ArrayList<>();
    // When the UTA setting is on and a precondition output is defined, the configured rules are
    // ignored entirely: the result holds at most the single precondition rule, and an empty
    // precondition input gives an empty array.
    if ( FAGlobalProperties.INSTANCE.isUtaEnabled() && UPrecondition.outputIsDefined() ){
      IPreconditionInputProvider inputProvider = PreConditionReader.getPreconditionProvider();
      if( !inputProvider.isEmpty() ){
        IPreconditionSettings preconditionSettings = new CtestPreconditionSettings( inputProvider, CppLanguage.get() );
        // The C++ presentation provider is registered under the "cpp" key each time this branch
        // runs, before the rule that uses the settings is added.
        UPresentation.setProvider( "cpp", new CppPreconditionPresentationProvider() );
        enabledAndLicensedRules.add( new PreconditionRule( preconditionSettings ) );
      }
    }else{
      // A linked set keeps the map's rule order and drops a description that appears twice.
      Set<IRuleDescription> enabledRuleDescriptions = new LinkedHashSet<>();
      Properties testConfig = context.getTestConfiguration().getProperties();
      for ( Map.Entry<String, IRuleDescription> ruleEntry : _allFARules.entrySet() ){
        // A rule is enabled when run-all is set in the test configuration or when its rule id maps
        // to exactly "true"; for example "TRUE" or a missing property leaves the rule off.
        if ( FAGlobalProperties.isRunAllRulesEnabled( testConfig ) || "true".equals( testConfig.getProperty( ruleEntry.getKey() ))){
          enabledRuleDescriptions.add( ruleEntry.getValue() );
        }
      }

      // Instantiation failures are logged and skipped inside getRules, so only rules that were
      // built reach the license check; rules that fail that check are dropped without a message.
      for ( Rule rule : getRules( enabledRuleDescriptions ) ){
        if( UCppFlowAnalysis.isRuleLicensed( context, rule.getRuleDescription() ) ){
          enabledAndLicensedRules.add( rule );
        }
      }
    }

    return enabledAndLicensedRules.toArray( new Rule[ enabledAndLicensedRules.size() ] );
  }

  /**
   * Method responsible for instantiating rules instances based on given rule descriptions
   */
  public static List<Rule> getRules( Collection<IRuleDescription> ruleDescriptions ){
    // Each description yields one rule per implementation element, so it can give none, one or
    // several; a null body or a null element list gives none.
    List<Rule> rules = new ArrayList<>();
    for( IRuleDescription ruleDescription : ruleDescriptions ){
      try{
        IRuleDescriptionBody body = ruleDescription.getBody();
        if( body != null ){
          List<IRuleDescriptionBody.Element> implementationElements = body.getElements( "implementation" );
          if( implementationElements != null ){
            for( IRuleDescriptionBody.Element implementationElement : implementationElements ){
              // The implementation class is loaded by the name held in the element's "class"
              // attribute.
              @SuppressWarnings ( "unchecked" )
              Class<Rule> clazz = (Class<Rule>)Class.forName( implementationElement.getAttributes().get( "class" ));
              // The rule class must have a public constructor taking the analyzer id and then the
              // description, since getConstructor finds only public constructors.
              Constructor<Rule> constructor = clazz.getConstructor( new Class<?>[] {
                String.class,
                IRuleDescription.class
              } );
              rules.add( constructor.newInstance( new Object[] {
                ruleDescription.getAnalyzerId(),
                ruleDescription
              } ) );
            }
          }
        }
      }catch( ClassNotFoundException e ){
        // A missing class is logged at info level, while the other reflection failures are logged
        // as errors; in each case the remaining elements of this description are skipped, rules
        // already built from its earlier elements stay in the list, and the loop moves on to the
        // next description.
        Logger.getLogger().info( "Could not create " + ruleDescription.getRuleId(), e );
      }catch( NoSuchMethodException e ){
        Logger.getLogger().error( "Could not create " + ruleDescription.getRuleId(), e );
      }catch( InvocationTargetException e ){
        Logger.getLogger().error( "Could not create " + ruleDescription.getRuleId(), e );
      }catch( IllegalAccessException e ){
        Logger.getLogger().error( "Could not create " + ruleDescription.getRuleId(), e );
      }catch( InstantiationException e ){
        Logger.getLogger().error( "Could not create " + ruleDescription.getRuleId(), e );
      }
    }
    return rules;
  }

  /**
   * Set lazily by getRulesService and shared by all callers; clear does not reset it.
   */
  private static IRulesService _RULES_SERVICE = null;

  /**
   * API name written into the memory descriptor's properties and used as the key into the map
   * passed to getMemoryDescriptor.
   */
  private static final String _MEMCPP_API_NAME = "MEMCPP";

  /**
   * Classpath folder that getModelStream prepends to a model file name.
   */
  private static final String _RULES_MODELS_LOCATION = "/com/ellelia/xtest/cpp/flowanalyzer/analysis/rules/models/";

  public static final String SHOULDNT_SEARCH_FROM_CHECKS_IN_MACRO_PARAM_NAME = "skipChecksInMacro";

  /**
   * Boolean parameter names read by getNullPointerRuleMethodVisibilityThreshold; their defaults
   * are the two constants below.
   */
  public static final String SHOULDNT_EXIT_INTERNAL_LINKAGE_PARAM_NAME = "exitInternalLinkageMethods";
  public static final String SHOULDNT_EXIT_GLOBALS_PARAM_NAME = "exitGlobalMethods";

  /**
   * With the inverted flags the null pointer rule passes, a false default adds the internal
   * linkage threshold and a true default leaves the global method threshold out whenever the
   * parameter is absent.
   */
  private static final boolean _DONT_EXIT_INTERNAL_LINKAGE_DEFAULT_VALUE = false;
  private static final boolean _DONT_EXIT_GLOBALS_DEFAULT_VALUE = true;

  /**
   * Parameter names read by getUnreachableCodeRuleMethodVisibilityThreshold, spelled exactly as
   * the keys looked up in the parameter map.
   */
  public static final String ASSUME_ARBITARIES_IN_INTERNAL_LINKAGE = "arbitariesInInternalLinkage";
  public static final String ASSUME_ARBITARIES_IN_GLOBALS = "arbitariesInGlobals";

  /**
   * Prefers a registered IRulesService and falls back to a new RulesService built on the first
   * caller's context; synchronized, so the static field is assigned only by whichever caller gets
   * there first.
   */
  private static synchronized IRulesService getRulesService( IParasoftServiceContext context )
  {
    if( _RULES_SERVICE == null ) {
      _RULES_SERVICE = ServiceUtil.getService( IRulesService.class, context );
      if( _RULES_SERVICE == null ) {
        _RULES_SERVICE = new RulesService( context );
      }
    }

    return _RULES_SERVICE;
  }

  /**
   * Class.getResourceAsStream returns null when no model file of that name exists in the folder;
   * otherwise the caller owns the returned stream and must close it.
   */
  public static InputStream getModelStream(String sModelFileName){
    return CppCSFARuleStrategy.class.getResourceAsStream( _RULES_MODELS_LOCATION + sModelFileName );
  }

  /**
   * Builds the open-resource model descriptor for memory under the MEMCPP API, with its error,
   * cause, point and tracked-variable messages taken from Messages and resourceIsMemory set to
   * "true".
   */
  public static ResourceMethodDescriptor getMemoryDescriptor(Map dontReportAtTerminationMap){
    Boolean dontReportAtTerminationBoolean = (Boolean)dontReportAtTerminationMap.get( _MEMCPP_API_NAME );
     // An absent MEMCPP entry makes the flag true.
     boolean dontReportAtTermination = dontReportAtTerminationBoolean != null ? dontReportAtTerminationBoolean : true;
     Map<String, String> props = new HashMap<>( );
     props.put( "API", _MEMCPP_API_NAME );
     props.put( "errorMessage", Messages.C_MEMORY_LEAKS_RULE_MESSAGE );
     props.put( "causeMessage", Messages.C_MEMORY_LEAKS_RULE_SOURCE );
     props.put( "pointMessage", Messages.C_MEMORY_LEAKS_RULE_POINT );
     props.put( "trackedVariablesMessage", Messages.C_MEMORY_LEAKS_RULE_VALUE);
     props.put( "resourceIsMemory", Boolean.toString( true ));
     return new ResourceMethodDescriptor( ModelAspectId.OPEN_RESOURCE_MODEL,
                                          IMethodDescriptor.LValueDescriptor.EMPTY,
                                          IMethodDescriptor.LValueDescriptor.DEREF_AFFECTED,
                                          IMethodDescriptor.LValueDescriptor.NOT_AFFECTED,
                                          props,
                                          dontReportAtTermination,
                                          false );
  }

  /**
   * The matcher accepts ids that start with the given id followed by '#'; for example "ABC"
   * matches "ABC#x" but not "ABCD#x".
   */
  public static LanguageTaintedDataModelFactory createTaintedDataModelFactory(
      String sCompleteId)
  {
    return UModels.getTaintedDataModelFactory( (ISimpleMatcher) new StartsWithMatcher( sCompleteId + '#' ));
  }

  /**
   * Drops both caches, so the next getEnabledRules call reloads the descriptions and rebuilds the
   * rule array using the context passed to it.
   */
  public void clear(){
    _allFARules = null;
    _enabledAndLicensedRules = null;
  }


  /**
   * Method responsible for creating <link>CompositeMethodVisibilityThreshold</link> based on
   * given local and global default values and <link>ParameterizableMap</link> parameters
   * Composite contains visibility thresholds for 3 conditions:
   * <li><it>method</it> is member method
   * <it>method</it> has internal linkage
   * <it>method</it> is global function
   */
  private static IMethodVisibilityThreshold getMethodVisibilityThreshold(ParameterizableMap params,
                                                                    IMethodVisibilityThreshold methodsThreshold,
                                                                    String internalLinkageParameter,
                                                                    String globalsParameter,
                                                                    boolean defaultInternalLinkageParameter,
                                                                    boolean defaultGlobalsParameter,
                                                                    boolean internalLinkageFlagInverted,
                                                                    boolean globalsFlagInverted){
    // The member method threshold built by the caller is always the first element, so the
    // composite gets one to three parts.
    ArrayList<IMethodVisibilityThreshold> resultThresholds = new ArrayList<>();
    resultThresholds.add( new MemberMethodVisibilityThreshold( methodsThreshold ) );

    // Null means the parameter is not set, which makes the test below use the caller's default
    // instead.
    Boolean assumeArbitariesInInternalLinkage = params.getBooleanValue( internalLinkageParameter );
    Boolean assumeArbitariesInGlobals = params.getBooleanValue( globalsParameter );
    // internalLinkageFlagInverted ? internal method visibility threshold is not checked as constant when TRUE
    // internalLinkageFlagInverted ? internal method visibility threshold is checked as constant when FALSE
    if( (assumeArbitariesInInternalLinkage != null && internalLinkageFlagInverted ^ assumeArbitariesInInternalLinkage) ||
        (assumeArbitariesInInternalLinkage == null && internalLinkageFlagInverted ^ defaultInternalLinkageParameter) ){
      // Added when the effective value, explicit or default, differs from
      // internalLinkageFlagInverted; both callers pass true, so the threshold is added exactly
      // when that value is false, as with the null pointer rule's absent parameter and its false
      // default (true XOR false).
      resultThresholds.add( _INTERNAL_LINKAGE_VISIBILITY_THRESHOLD );
    }

    // globalsFlagInverted ? global method visibility threshold is not checked as constant when TRUE
    // globalsFlagInverted ? global method visibility threshold is checked as constant when FALSE
    if( (assumeArbitariesInGlobals != null && globalsFlagInverted ^ assumeArbitariesInGlobals) ||
        (assumeArbitariesInGlobals == null && globalsFlagInverted ^ defaultGlobalsParameter) ){
      // Same test for globals: with the null pointer rule's true default, an absent parameter
      // gives true XOR true, which is false, so the global method threshold is left out, while an
      // explicit false adds it.
      resultThresholds.add( _GLOBAL_METHOD_VISIBILITY_THRESHOLD );
    }

    // Merges the collected thresholds into a single composite threshold.
    return CompositeMethodVisibilityThreshold
    .createCompositeThreshold( resultThresholds
                               .toArray( new IMethodVisibilityThreshold[ resultThresholds.size() ] ) );
  }


  /**
   * Returns method visibility threshold based on default value (private, internal)
   * with <link>ParameterizableMap</link> parameters
   * extended with default internal and global values
   */
  static IMethodVisibilityThreshold getNullPointerRuleMethodVisibilityThreshold(ParameterizableMap params){
    // Private members are the fallback when the visibility threshold parameters do not select one.
    IMethodVisibilityThreshold defaultThreshold = MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_PRIVATE;
    IMethodVisibilityThreshold methodsThreshold = MethodVisibilityThreshold
        .getMemberMethodVisibilityThreshold( params
            .getBooleanValue( "visibilityThresholdEnabled" ),
            params.getStringValue( "visibilityThreshold" ),
            defaultThreshold );
    return getMethodVisibilityThreshold(params, methodsThreshold,
                                        SHOULDNT_EXIT_INTERNAL_LINKAGE_PARAM_NAME,
                                        SHOULDNT_EXIT_GLOBALS_PARAM_NAME,
                                        _DONT_EXIT_INTERNAL_LINKAGE_DEFAULT_VALUE,
                                        _DONT_EXIT_GLOBALS_DEFAULT_VALUE,
                                        true, true);
  }

  /**
   * Returns method visibility threshold based on default value (none)
   * with <link>ParameterizableMap</link> parameters
   * extended with arbitaries in internal linkage and globals
   */
  static IMethodVisibilityThreshold getUnreachableCodeRuleMethodVisibilityThreshold(ParameterizableMap params) {
    // Here each default is read from the same parameter, so an absent parameter gives a false
    // default and the threshold is added, an explicit true leaves it out and an explicit false
    // adds it.
    return getMethodVisibilityThreshold(params,
        UnreachableCodeRule.getMemberMethodVisibilityThreshold(
            params, MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_NONE),
        ASSUME_ARBITARIES_IN_INTERNAL_LINKAGE,
        ASSUME_ARBITARIES_IN_GLOBALS,
        Boolean.TRUE.equals( params.getBooleanValue( ASSUME_ARBITARIES_IN_INTERNAL_LINKAGE ) ),
        Boolean.TRUE.equals( params.getBooleanValue( ASSUME_ARBITARIES_IN_GLOBALS ) ),
        true, true);
  }

  /**
   * isAllowedThresholdExceeded returns false only for a function with no declaring type and
   * internal linkage flags; member methods and externally linked functions return true.
   */
  public static final IMethodVisibilityThreshold _INTERNAL_LINKAGE_VISIBILITY_THRESHOLD = new IMethodVisibilityThreshold() {
    private static final String _IDENTIFIER = "INTERNAL_LINKAGE";//$NON-NLS-1$

    public String getIdentifier() {
      return _IDENTIFIER;
    }

    public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
      //non-member, internal linkage
      return modelMethod.getDeclaringType() != null || !UFlags.isInternalLinkage( modelMethod.getFlags() );
    }

    @Override
    public String toString() {
      return _IDENTIFIER;
    }
  };

  /**
   * isAllowedThresholdExceeded returns false only for methods that UModelMethod.isGlobalMethod
   * accepts.
   */
  public static final IMethodVisibilityThreshold _GLOBAL_METHOD_VISIBILITY_THRESHOLD = new IMethodVisibilityThreshold() {
    private static final String _IDENTIFIER = "GLOBAL_METHOD";//$NON-NLS-1$

    public String getIdentifier() {
      return _IDENTIFIER;
    }

    public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
      //Global function
      return !UModelMethod.isGlobalMethod( modelMethod );
    }

    @Override
    public String toString() {
      return _IDENTIFIER;
    }
  };

  /**
   * Shared instance; the rule caches live on it.
   */
  public static final CppCSFARuleStrategy INSTANCE = new CppCSFARuleStrategy();

}
