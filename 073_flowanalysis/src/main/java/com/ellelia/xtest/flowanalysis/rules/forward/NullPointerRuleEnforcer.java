/*
 * Implements a forward, simulation-based rule that tracks memory regions which may hold null and
 * reports a violation when such a region is dereferenced. It also reports when a null value is
 * passed to a method matched as a null not-acceptor, is the operand of a flagged cast, or, when
 * enabled, reaches a flagged not-null assertion. NullAssignmentMatcher seeds the default tracked
 * set from explicit null assignments, from comparisons of an unknown value with null, from array
 * and structure allocations, and from exits of methods matched as null returners.
 * NullNotAcceptorsDetector then follows the path, drops regions once they are assigned or
 * initialized, refines null-checker results, and branches the rule state into removal and
 * violation transitions on a tracked dereference. Method exiting is steered through guides set on
 * the shared path building environment, and finalizeEnforce resets them.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.common.IVisitor;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValueChange;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.lang.dotnet.DotNetArgumentNullRuleEnforcer;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IMethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.IPathElementPredicate;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.IStateTransition;
import com.ellelia.xtest.flowanalysis.rules.MethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.RegionProvider;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesWithSubregionsTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.ConstantIgnoringExpressionValueVisitor;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.IDefinitionVisitor;
import com.ellelia.xtest.flowanalysis.rules.util.INullReferenceHelper;
import com.ellelia.xtest.flowanalysis.rules.util.UPreviousDefinitionsTraverser;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrMethodMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethod;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.NullCheckerModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

/**
 * Abstract base; concrete enforcers pick a protected constructor to supply the null helper, the
 * visibility threshold and the method matchers the detection callbacks rely on.
 */
public abstract class NullPointerRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Evaluated on the last path element when a comparison fact is found; the boolean constructors
   * map true and false to TRUE_PREDICATE and FALSE_PREDICATE, turning comparison seeding fully on
   * or off.
   */
  private IPathElementPredicate _nullComparisonsFilter;
  /**
   * Wraps the INITIALIZER_MODEL modeler; preSimulation uses it to drop regions from the tracked
   * sets once a matched initializer call handles them.
   */
  private IMethodCallMatcher<ModelMethodDescriptor> _initializersMatcher;
  /**
   * Raw matcher kept so initialize() can build a fresh call matcher from it; null means no
   * not-acceptor checks are made.
   */
  private AbstractMethodMatcher _nullNotAcceptors;
  /**
   * When true, checkDereferenceCast returns at once and dereference reports are skipped unless the
   * .NET null-argument case in errorNullPointerDereference applies.
   */
  private boolean _ignoreDereferences;
  /**
   * Associates a method with a NullCheckerModelMethodDescriptor; the shorter constructors pass
   * FalseMethodMatcher.INSTANCE here.
   */
  private AbstractMethodMatcher<Object> _nullCheckersMatcher;

  // the null not-acceptors matcher is created again in 'initialize()'
  private IMethodCallMatcher _nullNotAcceptorsMatcher = null;
  /**
   * Replaced in initializeVariables; the ten-argument constructor then replaces it again with an
   * OR of potential and modeled null returners.
   */
  private IMethodCallMatcher _nullReturnersMatcher = null;

  /**
   * Decides whether a simulated value is null and produces the null value for a language dialect;
   * every detection check goes through it.
   */
  private INullReferenceHelper _nullHelper;

  // guide limiting method exits by the configured visibility threshold
  private IMethodExitingGuide _methodExitingGuide;
  /**
   * Turns on checkNotNullAssertion in postSimulation; only the ten-argument constructor sets it.
   */
  private boolean _bCheckNotNullAssertions = false;

  /**
   * Uses the private visibility threshold and forwards to the boolean overload, which turns
   * checkNullComparisons into a predicate before reaching the main constructor.
   */
  protected NullPointerRuleEnforcer(ParameterizableMap parameters, boolean checkNullComparisons, ModelMethod[] customNullReturners, AbstractMethodMatcher nullNotAcceptors, boolean ignoreDereferences, INullReferenceHelper nullHelper) {
    this (parameters, 
          MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_PRIVATE, 
          checkNullComparisons, 
          customNullReturners, 
          nullNotAcceptors, 
          ignoreDereferences, 
          nullHelper);
  }
  
  /**
   * Forwards with FalseMethodMatcher.INSTANCE as the null-checker matcher, so callers of this
   * overload configure no null checkers themselves.
   */
  protected NullPointerRuleEnforcer(ParameterizableMap parameters, 
                                    IMethodVisibilityThreshold customVisibilityThreshold, 
                                    IPathElementPredicate nullComparisonsFilter, 
                                    ModelMethod[] customNullReturners, 
                                    AbstractMethodMatcher nullNotAcceptors, 
                                    boolean ignoreDereferences, 
                                    INullReferenceHelper nullHelper) {
    this(parameters, 
         customVisibilityThreshold,
         nullComparisonsFilter,
         customNullReturners,
         nullNotAcceptors,
         ignoreDereferences,
         nullHelper,
         FalseMethodMatcher.INSTANCE);
  }

  /**
   * Builds the RETURN_NULL_MODEL modeler from the parameters map; the visitor adds each custom
   * null returner to the modelers builder with a descriptor of that aspect. It reads only its
   * arguments, so constructors can call it before any field is set.
   */
  AbstractMethodMatcher<ModelMethodDescriptor> createNullReturnersMatcher(
      ModelMethod[] customNullReturners,
      ParameterizableMap parameters) {

    // Invoked by the modeler factory on its builder, which lets the custom entries be merged into
    // the modeled ones.
    IVisitor<IModelersBuilder<ModelMethodDescriptor>> visitor = new IVisitor<IModelersBuilder<ModelMethodDescriptor>>() {

      @Override
      public void visit(IModelersBuilder<ModelMethodDescriptor> object) {
        UModels.applyCustomizationToModelersBuilder(
            customNullReturners,
            object,
            new ModelMethodDescriptor(ModelAspectId.RETURN_NULL_MODEL, true, false)
            );
      }

    };

    return UModels.getModeler(ModelAspectId.RETURN_NULL_MODEL, visitor, parameters.getMap());

  }
  
  protected NullPointerRuleEnforcer(ParameterizableMap parameters, 
                                    IMethodVisibilityThreshold customVisibilityThreshold, 
                                    IPathElementPredicate nullComparisonsFilter, 
                                    ModelMethod[] customNullReturners, 
                                    AbstractMethodMatcher nullNotAcceptors, 
                                    boolean ignoreDereferences, 
                                    INullReferenceHelper nullHelper,
                                    AbstractMethodMatcher<Object> nullCheckersMatcher) {
    super(parameters);

    // The modeled and custom null returners are combined into one matcher here and wrapped into a
    // call matcher by initializeVariables.
    AbstractMethodMatcher<ModelMethodDescriptor> nullReturnersMatcher = createNullReturnersMatcher(customNullReturners, parameters);
    
    initializeVariables(parameters, 
                        customVisibilityThreshold, 
                        nullComparisonsFilter, 
                        nullNotAcceptors,
                        ignoreDereferences, 
                        nullHelper,
                        nullCheckersMatcher,
                        nullReturnersMatcher);

  }
  
  /**
   * Runs the whole constructor chain first, which already sets _nullReturnersMatcher from the
   * modeled returners, and then overwrites that field with a matcher that also accepts
   * potentialNullReturners.
   */
  protected NullPointerRuleEnforcer(ParameterizableMap parameters, 
                                    IMethodVisibilityThreshold customVisibilityThreshold, 
                                    IPathElementPredicate nullComparisonsFilter, 
                                    ModelMethod[] customNullReturners, 
                                    AbstractMethodMatcher nullNotAcceptors, 
                                    boolean ignoreDereferences, 
                                    INullReferenceHelper nullHelper,
                                    AbstractMethodMatcher<Object> nullCheckersMatcher,
                                    AbstractMethodMatcher potentialNullReturners,
                                    boolean bCheckNotNullAssertions) {
    this(parameters, 
         customVisibilityThreshold, 
         nullComparisonsFilter, 
         customNullReturners,
         nullNotAcceptors, 
         ignoreDereferences, 
         nullHelper,
         nullCheckersMatcher);

    AbstractMethodMatcher<ModelMethodDescriptor> nullReturnersMatcher = createNullReturnersMatcher(customNullReturners, parameters);
    // The OR composite matches a call when either the potential null returners or the modeled and
    // custom ones match it.
    _nullReturnersMatcher = new MethodCallMatcher<ModelMethodDescriptor>( 
        CompositeOrMethodMatcher.create(new AbstractMethodMatcher[]{potentialNullReturners, nullReturnersMatcher})
        );

    _bCheckNotNullAssertions = bCheckNotNullAssertions;
  }

  
  /**
   * Variant for callers holding a ready-made null-returners matcher; it skips
   * createNullReturnersMatcher and never enables not-null assertion checks.
   */
  protected NullPointerRuleEnforcer(ParameterizableMap  parameters,
		                              IMethodVisibilityThreshold customVisibilityThreshold, 
	                                IPathElementPredicate nullComparisonsFilter, 
	                                AbstractMethodMatcher nullNotAcceptors, 
	                                boolean ignoreDereferences, 
	                                INullReferenceHelper nullHelper,
	                                AbstractMethodMatcher<Object> nullCheckersMatcher,
	                                AbstractMethodMatcher<ModelMethodDescriptor> nullReturnersMatcher) {
	  super(parameters);
	  
	  initializeVariables(parameters, 
                        customVisibilityThreshold, 
                        nullComparisonsFilter, 
                        nullNotAcceptors,
                        ignoreDereferences, 
                        nullHelper,
                        nullCheckersMatcher,
                        nullReturnersMatcher);
	}
	
	/**
	 * Shared by both base constructors so every field is set in one place; a null visibility
	 * threshold falls back to the private one before the exiting guide is built from it.
	 */
	private void initializeVariables(ParameterizableMap  parameters,
                                   IMethodVisibilityThreshold customVisibilityThreshold, 
                                   IPathElementPredicate nullComparisonsFilter, 
                                   AbstractMethodMatcher nullNotAcceptors, 
                                   boolean ignoreDereferences, 
                                   INullReferenceHelper nullHelper,
                                   AbstractMethodMatcher<Object> nullCheckersMatcher,
                                   AbstractMethodMatcher<ModelMethodDescriptor> nullReturnersMatcher) {
    _nullReturnersMatcher = new MethodCallMatcher<ModelMethodDescriptor>(nullReturnersMatcher);
    _nullComparisonsFilter = nullComparisonsFilter;
    _initializersMatcher = new MethodCallMatcher<ModelMethodDescriptor>(UModels.getModeler(ModelAspectId.INITIALIZER_MODEL));
    _nullNotAcceptors = nullNotAcceptors;
    // Left null when no not-acceptors are given, which makes checkNullNotAcceptors and
    // getNullNotAcceptorsDescriptor return early.
    _nullNotAcceptorsMatcher = nullNotAcceptors != null ? new MethodCallMatcher<ModelMethodDescriptor>(nullNotAcceptors) : null;
    _ignoreDereferences = ignoreDereferences;
    _nullHelper = nullHelper;

    if (customVisibilityThreshold == null) {
      customVisibilityThreshold = MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_PRIVATE;
    }
    // Used later by the initial exiting guide when the compared variable cannot be shown to come
    // from a local assignment.
    _methodExitingGuide = new MethodExitingGuide(customVisibilityThreshold);
    
    _nullCheckersMatcher = nullCheckersMatcher;
	}

  protected NullPointerRuleEnforcer(ParameterizableMap parameters, 
                                    IMethodVisibilityThreshold customVisibilityThreshold,
                                    boolean checkNullComparisons, 
                                    ModelMethod[] customNullReturners, 
                                    AbstractMethodMatcher nullNotAcceptors, 
                                    boolean ignoreDereferences, 
                                    INullReferenceHelper nullHelper) {
    this(parameters, 
         customVisibilityThreshold,
         checkNullComparisons ? IPathElementPredicate.TRUE_PREDICATE : IPathElementPredicate.FALSE_PREDICATE,
         customNullReturners,
         nullNotAcceptors,
         ignoreDereferences,
         nullHelper);
  }
  
  /**
   * Guard definitions never qualify. Any method call element qualifies, as do elements reading a
   * value that may represent null, and definitions built from unary or binary operators, casts,
   * instanceof, value providers or allocations with a known value provider. For example, an
   * allocation whose provider is the shared UnknownValueProvider yields false.
   */
  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement pathElement) {
    if (FAExtensions.getCfgLanguageTools().isGuardDefinition(pathElement.getCfgElement())) {
      return false;
    }
    if (pathElement instanceof MethodCallPathElement) {
      return true;
    } else {
      ISimpleExpression[] valuesAccessed = pathElement.getCfgElement().getAccessedValues();
      for (ISimpleExpression value: valuesAccessed) {
        if (value.mayRepresentNull()) {
          return true;
        }
      }
      
      if (pathElement instanceof IDefinition) {
        IDefinition definition = (IDefinition) pathElement;
        IExpression definingExpression = definition.getDefiningExpression();
        if ((definingExpression instanceof BinaryOperatorExpression) 
            || (definingExpression instanceof UnaryOperatorExpression)) {
          return true;
        }
        if (definingExpression instanceof AllocationExpression) {
          AllocationExpression aex = (AllocationExpression) definingExpression;
          // Mirrors structureAllocation, which tracks an allocation only when its value provider
          // is known.
          return aex.getValueProvider() != UnknownValueProvider.getInstance();
        }
        
        return definingExpression instanceof CastOperatorExpression 
            || definingExpression instanceof InstanceofOperatorExpression
            || definingExpression instanceof IValueProvider;
      }      
      return false;
    }
    
  }
  
  @Override
  public boolean usesSlices() { return true; }
  
  @Override
  public boolean allowOverridingMethodsForSuspiciousPoint() {
    return true;
  }
  
  /**
   * Without tracked variable names the generic 'expression may possibly be null' message is used;
   * with them, the base class formats the message with the names included.
   */
  @Override
  public String getErrorMessage(IViolation violation, String sPointTrackedVariables) {
    if (sPointTrackedVariables == null) {
      return Messages.NullPointerRuleEnforcer_EXPRESSION_MAY_POSSIBLY_BE_NULL;
    } else {
      return super.getErrorMessage(violation, sPointTrackedVariables);
    }
  }
  
  /**
   * Final so subclasses cannot skip the rebuild below; after base initialization the not-acceptors
   * call matcher is replaced by a new instance built from the stored raw matcher.
   */
  @Override
  public final void initialize(RuleCheckingContext context,
      PathBuildingEnvironment pathBuildingEnvironment,
      IPathBuilderFactory forwardPathBuilderFactory,
      IPathBuilderFactory backwardPathBuilderFactory,
      IRuleRunnerFactory ruleRunnerFactory) {
    super.initialize(context,
        pathBuildingEnvironment,
        forwardPathBuilderFactory,
        backwardPathBuilderFactory,
        ruleRunnerFactory);
    
    if (_nullNotAcceptors != null) {
      _nullNotAcceptorsMatcher = new MethodCallMatcher<ModelMethodDescriptor>(_nullNotAcceptors);
    }
  }
  
  /**
   * Seeds tracking: each suspicious point is searched by a NullAssignmentMatcher bound to the
   * given rule state.
   */
  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
    return new NullAssignmentMatcher(state);
  }
  
  /**
   * Each rule state gets its own detector, which also sets the method analysis guide to
   * ALL_METHODS on construction.
   */
  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new NullNotAcceptorsDetector(state);
  }
  
  /**
   * NullAssignmentMatcher and the initial guide replace the environment's exiting guide during the
   * run, so it is set back to ALL_METHODS here.
   */
  @Override
  public void finalizeEnforce() {
    // restore default method following guide
    getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.ALL_METHODS);
  }
 
  /**
   * One key, so the rule keeps a single tracked set, the default one used by all callbacks.
   */
  @Override
  protected String[] getTrackedSetsKeys() {
    return new String[] { "Tracked variables" };
  }

  @Override
  protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
    return true;
  }
  
  /**
   * Acts only on MethodEntering elements when not-acceptors are configured. It walks the values
   * affected at the entering, recursing into subregions, and passes the descriptor found for this
   * call to the traverser. Each visited region whose value is null is reported through
   * visit(Region, RuleListener).
   */
  protected void checkNullNotAcceptors(IPathElement pathElement, RuleState state, final RuleListener listener) {
    
    if (_nullNotAcceptorsMatcher == null || !(pathElement instanceof MethodEntering)) {
      return;
    }
    
    SimulationState simulationState = state.getSimulationState();
    
    MethodEntering methodEntering = (MethodEntering) pathElement;
    
    AffectedValuesWithSubregionsTraverser.getAllRecursiveTraverser().visitAffectedValues(
          new ConstantIgnoringExpressionValueVisitor() {
            @Override
            public void visit(Region region) {
              NullPointerRuleEnforcer.this.visit(region, listener);
            }
          },
          methodEntering,
          state.getSimulationContext(),
          false,
          getNullNotAcceptorsDescriptor(methodEntering, simulationState));
    
  }

  /**
   * @return associated IMethodDescriptor (with additional annotations) if there is any null notAcceptor
   */
  public IMethodDescriptor getNullNotAcceptorsDescriptor(MethodEntering methodEntering, SimulationState simulationState) {
    if (_nullNotAcceptorsMatcher == null) {
      return null;
    }
    return (IMethodDescriptor) _nullNotAcceptorsMatcher.getAssociatedObject(methodEntering.getMethodCall(), methodEntering.getTargetMethod(), simulationState);
  }
  
  /**
   * The value is read from the listener's own rule state; a null value is reported with this
   * enforcer as the rule, and anything else is ignored.
   */
  public void visit(Region region, RuleListener listener) {
    Value regionValue = listener.getState().getSimulationState().getValue(region);
    if (_nullHelper.isNull(regionValue)) {
      listener.checkViolation(region, this);
    }
  }
  
  /**
   * Checks a flagged cast definition and reports a violation when the cast operand may be null.
   */
  private void checkDereferenceCast(IPathElement pathElement, RuleState state, final RuleListener listener) {
    if (_ignoreDereferences) {
      return;
    }
    SimulationState simulationState = state.getSimulationState();
    IControlFlowElement cfe = pathElement.getCfgElement();
    if (cfe instanceof ISingleDefinition && UCfeFlags.testFlag(cfe, UCfeFlags.DEREFERENCE_CAST)) {
      IExpression expr = ((ISingleDefinition) cfe).getDefiningExpression();
      if (expr instanceof CastOperatorExpression) {
        ISimpleExpression operand = ((CastOperatorExpression) expr).getValues()[0];
        if (operand instanceof ILValue) {
          // The region is resolved in the rule state's simulation state, while its value is read
          // through the listener's state.
          Region region = USimulationStateReading.getRegion(simulationState, (ILValue) operand);
          Value regionValue = listener.getState().getSimulationState().getValue(region);
          if (_nullHelper.isNull(regionValue)) {
            listener.checkViolation(region, this);
          }
        }
      }
    }
  }
  
  /**
   * Checks a flagged assertion and reports a violation when the value defined just before it may be null.
   */
  private void checkNotNullAssertion(IPathElement pathElement, RuleState state, final RuleListener listener) {
    IControlFlowElement cfe = pathElement.getCfgElement();
    if (cfe instanceof IAssert && UCfeFlags.isAnyOf(cfe, UCfeFlags.ASSERT_NOT_NULL_METHOD)) {
      IControlFlowElement lastCfe = state.getPath().getLastElementPointer().getPrevious().getPathElement().getCfgElement();
      if (lastCfe instanceof ISingleDefinition) {
        ISimpleExpression expr = ((ISingleDefinition) lastCfe).getDefiningExpression().getValues()[0];
        if (expr instanceof ILValue) {
          Region region = USimulationStateReading.getRegion(state.getSimulationState(), (ILValue) expr);
          Value regionValue = listener.getState().getSimulationState().getValue(region);
          if (_nullHelper.isNull(regionValue)) {
            listener.checkViolation(region, this);
          }
        }
      }
    }
  }

  /*
   * Search for assignments of null.
   */
  protected class NullAssignmentMatcher extends SuspiciousMethodMatcher {
    
    public NullAssignmentMatcher(RuleState ruleState) {
      super(ruleState);
    }
    
    /**
     * Seeds tracking from a path condition such as p != null on the branch where it fails. It
     * bails out when the filter rejects the element, when the fact is not a binary comparison with
     * == or !=, when the opposite operand is not null, when the value sits in one temporary only,
     * or when the value is already known to differ from null. Otherwise every region holding the
     * unknown value is tracked and the value becomes null.
     */
    @Override
    public void formulaFactFound(Region lhsRegion, Formula formula) {

      if (!_nullComparisonsFilter.evaluate(getPath().getLastPathElement())) {
        return;
      }

      if (!(formula instanceof BinaryExpressionFact)) {
        return;
      }

      // comparison found
      BinaryExpressionFact binaryExpressionFact = (BinaryExpressionFact) formula;
      BinaryExpression expression = binaryExpressionFact.getExpression();

      // Yields null for any operator other than == and !=, which ends the search.
      Boolean equalOrNotEqual = UOperator.isEqualOrNotEqual(expression.getOperator());
      if (equalOrNotEqual == null) {
        // operator should be == or !=
        return;
      }

      // The pair splits the comparison into the unknown value under test and the value it is
      // compared against, in either operand order.
      BinaryExpression.OperandsPair operandsPair = BinaryExpression.getOperandsPair(expression);
      UnknownValue unknownValueOperand = operandsPair.getUnknownValueOperand();
      Value oppositeOperand = operandsPair.getOppositeOperand();

      if (!_nullHelper.isNull(oppositeOperand)) {
        return; 
      }

      // OK. The rule has probably found 'x == null' or 'x != null' comparison

      RuleState ruleState = getState();
      PathSimulationState simulationState = ruleState.getSimulationState();

      // All regions currently holding the unknown value; after q = p both p and q are returned, so
      // both become tracked.
      Collection<Region> firstOperandRegions = simulationState.getReferringRegions(unknownValueOperand);

      if (isNullComparisonWithTemporaryVariable(firstOperandRegions)) {
        // do not track temporary variables with null value
        return;
      }

      // check if unknown value is not the same as already initialized with null compared value
      InequalityOperator operator = 
          getState().getSimulationState().getInequalitiesGraph().compare(unknownValueOperand, oppositeOperand);

      // A strict relation in the inequalities graph proves the value differs from null, so
      // tracking it would produce a path that cannot occur.
      if ((operator != null) && operator.isStrict()) {
        // the value is known to differ from null
        return; 
      }
      
      // taint all the regions of the firstParameter
      ruleState.getDefaultTrackedSet().addAll(firstOperandRegions);
      
      // explicitly replace UnknownValue by the null reference, for instance if we are here because
      // of an != and are in the execution path where the var == null
      Modifications.apply(getSimulationContext(), new ValueChange(unknownValueOperand, oppositeOperand));

      // switch to the initial method exiting guide
      getPathBuildingEnvironment().setMethodExitingGuide(_initialMethodExitingGuide);
    }

    @Override
    public void arrayAllocation(ArrayRegion arrayRegion, IValueProvider valueProvider) {
      IModelGeneralType componentType = arrayRegion.getGeneralType().getInitialComponentType();
      ISimpleExpression value = valueProvider.getValue(componentType);
      if (value instanceof Value && _nullHelper.isNull((Value) value)) {
        RuleState state = getState();
        state.getDefaultTrackedSet().add(arrayRegion, true);
      }
    }
    
    @Override
    public void structureAllocation(StructureRegion structureRegion, IValueProvider valueProvider) {
      if (!USimulationState.isUnknown(valueProvider)) {
        RuleState state = getState();
        state.getDefaultTrackedSet().add(structureRegion, true);
      }
    }

    @Override
    public IMethodInfoProvider getMethodInfoProvider() {
      return NullPointerRuleEnforcer.this.getMethodInfoProvider();
    }

    @Override
    public void regionAssignment(Region lhs, Value rhs, RegionAssignmentInfo info) {
      if (rhs != null && _nullHelper.isNull(rhs)) {
        addTracked(lhs);
      }
    }

    @Override
    public boolean preSimulation(IPathElement pathElement) {
      if (FAExtensions.getCfgLanguageTools().isGuardDefinition(pathElement.getCfgElement())) {
        return false;
      }
      return super.preSimulation(pathElement);
    }
    
    @Override
    protected RuleListener getViolationCauseDetector(final MethodEntering methodEntering) {
      if (_nullReturnersMatcher != null && 
          _nullReturnersMatcher.match(methodEntering.getMethodCall(), methodEntering.getTargetMethod(), getState().getSimulationState())) {
        return new NullReturnerCauseDetector(getState(), methodEntering);
      }
      return null;
    }
    
    /**
     * In the case when t0 == null is found.
     */
    private boolean isNullComparisonWithTemporaryVariable(Collection<Region> firstOperandRegions) {
      final PathSimulationState simulationState = getState().getSimulationState();
      // One-element arrays serve as mutable holders that the anonymous visitor can update.
      final boolean[] notTemporaryVariableDetected = {false};
      final int[] detectedTemporaryVariablesCount = {0};

      if (firstOperandRegions.size() == 1) {
        simulationState.getEnvironment().visitSimpleLValues(
          new ISimpleLValueVisitor() {
            @Override
            public void visitSimpleLValue(ISimpleLValue variable) {
              if (variable instanceof TemporaryVariable) {
                detectedTemporaryVariablesCount[0]++;
              } 
              else {
                notTemporaryVariableDetected[0] = true;
              }
            }
          },
          firstOperandRegions.iterator().next());
      }
      
      return (!notTemporaryVariableDetected[0] && detectedTemporaryVariablesCount[0] == 1);
    }
    
  }
  
  /**
   * Detects violations on paths started by a suspicious point: it drops regions that get
   * initialized or assigned, checks not-acceptors, flagged casts and assertions, and handles
   * dereferences of tracked regions.
   */
  protected class NullNotAcceptorsDetector extends AssignmentListeningDetector {
    
    /**
     * The element passed to preInitialization; errorNullPointerDereference reads its flags and
     * uses it to build the cause region provider.
     */
    private IPathElement _pathElement; 
    
    public NullNotAcceptorsDetector(RuleState state) {
      super(state);
      
      // follow any method call
      getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
    }
    
    @Override
    public IMethodInfoProvider getMethodInfoProvider() {
      return NullPointerRuleEnforcer.this.getMethodInfoProvider();
    }
    
    @Override
    public Boolean shouldProcessMethodBody() {
      return Boolean.TRUE;
    }
    
    @Override
    public void preInitialization(IPathElement pathElement) {
      _pathElement = pathElement; 
    }
    
    @Override
    public boolean preSimulation(IPathElement pathElement) {
      // remove initialized variables from tracked variables
      UTracked.removeInitializedRegions(pathElement, getState(), _initializersMatcher);
        
      // detect ArgumentNull violations found by notAcceptors
      NullPointerRuleEnforcer.this.checkNullNotAcceptors(pathElement, getState(), this);
      // detect null operands of flagged casts
      NullPointerRuleEnforcer.this.checkDereferenceCast(pathElement, getState(), this);
      
      return super.preSimulation(pathElement);
    }

    /**
     * Modifies the simulation state in case the given method call is INullCheckerModel 
     */
    private void handleMethodExit(MethodExit methodExit) {
      IModelMethod targetMethod = methodExit.getTargetMethod();

      if ((targetMethod != null) && UFlags.isStatic(targetMethod.getFlags())) {
        // a null checker is a static method with a single parameter
        Object nullCheckerDescriptor = _nullCheckersMatcher.getAssociatedObject(targetMethod);
        if (nullCheckerDescriptor == null) {
          return;
        }

        ILValue definedValue = methodExit.getDefinedVariable();
        ISimpleExpression[] parameters = methodExit.getDefiningValues();
        // Calls with other arities or with a constant argument are left unrefined.
        if (!((parameters.length == 1) && (parameters[0] instanceof ILValue))) {
          return;
        }

        Region returnRegion = getRegion(definedValue);
        Region parameterRegion = getRegion((ILValue) parameters[0]);
        ISimulationContext simulationContext = getSimulationContext();
        Value returnValue = simulationContext.getSimulationState().getValue(returnRegion);
        boolean nullCheckerResult = ((NullCheckerModelMethodDescriptor) nullCheckerDescriptor).getCheckerResult();

        if ((returnValue instanceof UnknownValue)
            && getState().getDefaultTrackedSet().contains(parameterRegion)) {
          IModelGeneralType returnType = targetMethod.getReturnGeneralType();

          // convert result to integer based on the in-language logic  
          if (returnType.isPrimitive()) {
            Value newValue;
            if (UModelGeneralType.isBoolean(returnType)) {
              newValue = UConstant.get(nullCheckerResult, methodExit.getCfgElement());
            }
            else {
              newValue = UConstant.get(nullCheckerResult ? BigInteger.ONE : BigInteger.ZERO, methodExit.getCfgElement());
            }
            USimulationStateMerging.setEquals(returnValue, newValue, getSimulationContext());                
          }
        }
      }
    }

    @Override
    public void postSimulation(IPathElement pathElement) {
      super.postSimulation(pathElement);
      
      if (pathElement instanceof MethodExit) {
        handleMethodExit((MethodExit)pathElement);
      }
      
      if (_bCheckNotNullAssertions) {
        NullPointerRuleEnforcer.this.checkNotNullAssertion(pathElement, getState(), this);
      }
      
    }

    @Override
    protected void assignRegion(Region region) {
      // if region has been assigned then initialized object is in correct state
      TrackedSet[] trackedSets = getState().getTrackedSets();
      for (int i = 0; i < trackedSets.length; i++) {
        trackedSets[i].remove(region);
      }
    }
    
    /**
     * Only the .NET argument-null enforcer, with Roslyn enabled and a MethodExit as the last
     * element, checks the call's source parameters for a literal null; finding one enables
     * reporting even when dereferences are ignored. Nothing is reported once a violation exists,
     * and the base handler runs in every case.
     */
    @Override
    public void errorNullPointerDereference(Region nullableRegion) {
      boolean bNullParameter = false;
      
      if (FAGlobalProperties.INSTANCE.isRoslynEnabled() && (Object)NullPointerRuleEnforcer.this instanceof DotNetArgumentNullRuleEnforcer && _pathElement instanceof MethodExit) { 
         MethodExit methodExit = (MethodExit)_pathElement;
         
         for (ISimpleExpression expr: methodExit.getMethodCall().getSourceDescriptor().getParameters()) {
           if (expr instanceof NullReference) {
             bNullParameter = true;
           }
           
         }
      }
      
      if (!hasViolation() && (!_ignoreDereferences || bNullParameter)) {
        // On paths longer than one element a tracked region at an element not flagged
        // L_FLAG_NO_DEREF splits the state into two branches; otherwise the dereference is
        // reported directly.
        if (getPath().getSize() > 1) {
          
          RuleState ruleState = getState();
          
          // branch into removing the tracked region and reporting the violation
          if (isRegionTracked(ruleState, nullableRegion)) {
            if (!UCfeFlags.testFlag(_pathElement.getCfgElement(), UCfeFlags.L_FLAG_NO_DEREF)) {
              RegionProvider causeRegionProvider = new RegionProvider(ruleState, _pathElement, nullableRegion);
              IStateTransition npViolation = new NullPointerViolationTransition(ruleState, NullPointerRuleEnforcer.this, causeRegionProvider);
              IStateTransition removeRegion = new RegionRemovalTransition(causeRegionProvider);
            
              // Both transitions share one RegionProvider, so each branched state resolves the
              // same cause region: one branch stops tracking it, the other reports the violation.
              ruleState.getStateTransitions().branch(ruleState, new IStateTransition[] {removeRegion, npViolation});
            }
          }
          
        } else {
          checkViolation(nullableRegion, NullPointerRuleEnforcer.this);
        }

      }
      super.errorNullPointerDereference(nullableRegion);
    }

    /**
     * Checks direct membership first, then walks breadth-first from every tracked region. Array
     * subregions are queued as they are, and structure fields are queued too, except scalar
     * fields, which are followed to the region they reference when that target can be resolved.
     * For example, a tracked structure whose field refers to region R makes R count as tracked.
     * checkedRegions stops the walk from revisiting regions.
     */
    private boolean isRegionTracked(RuleState ruleState, Region reference) {
      TrackedSet defaultTrackedSet = ruleState.getDefaultTrackedSet();
      boolean result = defaultTrackedSet.contains(reference);
      if (result) {
        return true;
      }

      // try element in the contained sets in the case of more complex regions
      LinkedList<Region> subRegions = new LinkedList<>();
      HashSet<Region> checkedRegions = new HashSet<>();
      for (Region subRegion : defaultTrackedSet) {
        subRegions.add(subRegion);
      }

      while (subRegions.size() > 0) {
        Region region = subRegions.poll();
        checkedRegions.add(region);

        if (region.equals(reference)) {
          return true;
        }

        if (region instanceof ArrayRegion) {
          for (Map.Entry<Value, Region> entry : ((ArrayRegion) region).getSubRegionsEntrySet()) {
            Region subRegion = entry.getValue();
            if (!checkedRegions.contains(subRegion)) {
              subRegions.add(subRegion);
            }
          }
        } 
        else if (region instanceof StructureRegion) {
          for (Map.Entry<IModelField, Region> entry : ((StructureRegion) region).getSubRegionsEntrySet()) {
            Region subRegion = entry.getValue();
            if (!checkedRegions.contains(subRegion)) {
              if (subRegion instanceof ScalarRegion) {
                Region referenceTarget = USimulationState.getReferenceTargetIfCan((ScalarRegion) subRegion, getSimulationContext());
                if ((referenceTarget != null) && !checkedRegions.contains(referenceTarget)) {
                  subRegions.add(referenceTarget);
                }
              }
              else {
                subRegions.add(subRegion);
              }
            }
          }
        }
      }
      return false;
    }
    
  }
  
  /**
   * The cause region is resolved from the provider against whatever state the transition is
   * applied to, not fixed when it is created.
   */
  private static class NullPointerViolationTransition extends RuleListener.ViolationTransition {
    private static final long serialVersionUID = 1L;

    private final RegionProvider _causeRegionProvider;

    protected NullPointerViolationTransition(RuleState ruleState, IRuleEnforcer ruleEnforcer, RegionProvider causeRegionProvider) {
      super(ruleState, ruleEnforcer);

      _causeRegionProvider = causeRegionProvider;
    }

    @Override
    protected Region getCauseRegion(RuleState ruleState) {
      return _causeRegionProvider.getRegion(ruleState);
    }
  }
  
  /**
   * The branch of a dereference that continues without a report; it stops tracking the cause
   * region in the default set of that branch's state.
   */
  private static class RegionRemovalTransition implements IStateTransition {
    private static final long serialVersionUID = 1L;

    private final RegionProvider _causeRegionProvider;
    
    RegionRemovalTransition(RegionProvider causeRegionProvider) {
      _causeRegionProvider = causeRegionProvider;
    }

    @Override
    public void apply(RuleState ruleState) {
      Region region = _causeRegionProvider.getRegion(ruleState);
      ruleState.getDefaultTrackedSet().remove(region);
    }

    @Override
    public void simulationStateUnshared(RuleState ruleState) {
    }
  }
  
  /**
   * Created only for calls matched as null returners; it treats the call's exit as the point where
   * a null value appears.
   */
  private class NullReturnerCauseDetector extends SuspiciousMethodMatcher.SuspiciousMethodQualifier {

    protected NullReturnerCauseDetector(RuleState ruleState, MethodEntering suspiciousMethod) {
      super(ruleState, suspiciousMethod);
    }

    @Override
    public IMethodInfoProvider getMethodInfoProvider() {
      return NullPointerRuleEnforcer.this.getMethodInfoProvider();
    }

    @Override
    public boolean isSuspiciousPoint(final MethodExit suspiciousPointCandidate) {
      RuleState state = getState();
      SimulationState simulationState = state.getSimulationState();

      ILValue definedVariable = suspiciousPointCandidate.getDefinedVariable();
      if (definedVariable == null) {
        return false;
      }

      FlowPath path = state.getPath();
      Region returnRegion = USimulationState.getRegionNoListening(path.getSimulationContext(), definedVariable);
      simulationState.setValue(returnRegion, _nullHelper.getNull(path.getSimulationContext().getLanguageDialect()));
      addTracked(returnRegion);
      
      return true;
    }
    
  }
  
  /**
   * True for boolean constants and for integer constants whose absolute value is at most 1, so -1,
   * 0 and 1 qualify and 2 does not.
   */
  private static boolean representsBooleanConstant(ISimpleExpression value) {
    return value instanceof BooleanConstant 
        || value instanceof IntegerConstant && ((IntegerConstant)value).getValue().abs().intValue() <= 1;
  }
  
  /**
   * The guide is intended to be initially set for a path element that assigns null value to a variable.
   * The purpose of the guide is to reject stepping into methods receiving the null variable as a parameter.
   */
  private final IMethodExitingGuide _initialMethodExitingGuide = new IMethodExitingGuide() {
    
    @Override
    public IMethodCall getKnownExit(FlowPath path, IModelMethod modelMethod) {
      return null;
    }
    
    @Override
    public boolean shouldExitToUnknownCallPoint(FlowPath path, IModelMethod modelMethod) {
      IFlowPathElementPointer pathElementPointer = path.getViolationBeginningPointer();
      IControlFlowElement violationBeginning = pathElementPointer.getPathElement().getCfgElement();
      
      ISimpleExpression suspiciousVariable = null;
      
      if (violationBeginning instanceof IDefinition) {
        IDefinition lastDefinition = (IDefinition) violationBeginning;
        // for a two-operand definition take the operand that is not a constant
        
        ISimpleExpression[] values = lastDefinition.getDefiningExpression().getValues();
        if (values.length == 2) {
          if (values[0] instanceof Constant) {
            suspiciousVariable = values[1];
          } else {
            suspiciousVariable = values[0];
          }
        }
        
        if (suspiciousVariable == null) {
          return false;
        }
      }
      
      // check the previous definitions of the sliced variable
      
      AssignmentsFinder assignmentsFinder = new AssignmentsFinder(suspiciousVariable);
      // Walks the definitions before the violation start with the finder, which keeps only the
      // first definition of the variable it meets.
      UPreviousDefinitionsTraverser.processPreviousDefinitions(violationBeginning, assignmentsFinder);
      if (!assignmentsFinder.isParameterAssignmentFound() && (assignmentsFinder.isAssignmentFound() || suspiciousVariable instanceof LocalVariable)) {
        // switch to exiting into all methods
        getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.ALL_METHODS);
        // The null cannot come from a caller's argument here, so later exits use ALL_METHODS and
        // this exit is taken.
        return true;
      } else {
        // other callers of private method must guarantee that param is not null
        
        getPathBuildingEnvironment().setMethodExitingGuide(_methodExitingGuide);
        
        // The threshold guide is installed for later exits as well and also decides this one.
        return _methodExitingGuide.shouldExitToUnknownCallPoint(path, modelMethod);
      }
    }
  };
  
  /**
   * Stops at the first visited definition of the variable and records whether any lvalue on its
   * right-hand side is a parameter, directly or through earlier copies.
   */
  private static class AssignmentsFinder implements IDefinitionVisitor {

    private final ISimpleExpression _variable;
    private boolean _foundParameterAssignment = false;
    private boolean _shouldProcessFurther = true;
    
    public AssignmentsFinder(ISimpleExpression variable) {
      _variable = variable;
    }
    
    @Override
    public void visit(IDefinition definition) {
      // After the first matching definition every later visit is ignored, so only that definition
      // decides both flags.
      if (!_shouldProcessFurther)
        return;
      
      ILValue[] definedVariables = definition.getDefinedVariables();
      
      for (int i = 0; i < definedVariables.length; i++) {
        // Equality with the searched expression decides a match; a definition defining several
        // variables matches if any of them is equal.
        if (definedVariables[i].equals(_variable)) {
          _shouldProcessFurther = false;
          
          
          // check if any variable used on the rhs is a parameter
          ISimpleExpression[] expressions = definition.getDefiningValues();

          for (ISimpleExpression expression : expressions) {
            // A fresh collector per defining value, so each value's lvalues are checked on their
            // own.
            SimpleLValueCollector simpleLValuesCollector = new SimpleLValueCollector();
            expression.visitAllLValues(simpleLValuesCollector);
            if (simpleLValuesCollector.hasParameterAssignment((IControlFlowElement) definition)) {
              _foundParameterAssignment = true;
              return;
            }
          }
        }
      }
    }

    public boolean isParameterAssignmentFound() {
      return _foundParameterAssignment;
    }

    public boolean isAssignmentFound() {
      return !_shouldProcessFurther;
    }
    
  }
  
  /**
   * Gathers the simple lvalues of one expression so hasParameterAssignment can trace each back to
   * a parameter.
   */
  private static final class SimpleLValueCollector implements ILValueVisitor {
    
    private final ArrayList<ISimpleLValue> _collectedValues = new ArrayList<>();
    
    @Override
    public void visit(ILValue lvalue) {
      if (lvalue instanceof ISimpleLValue) {
        _collectedValues.add((ISimpleLValue) lvalue);
      }
    }
    
    /**
     * A parameter counts at once; any other lvalue is traced through its earlier definitions from
     * the given element. For example, with y = p; x = y, checking x collects y, the finder for y
     * reaches y = p, sees parameter p and returns true.
     */
    public boolean hasParameterAssignment(IControlFlowElement parentCfe) {
      for (int j = 0; j < _collectedValues.size(); j++) {
        ISimpleLValue value = _collectedValues.get(j);
        if (value instanceof IParameter) {
          return true;
        } else {
          AssignmentsFinder assignmentsFinder = new AssignmentsFinder(value);
          UPreviousDefinitionsTraverser.processPreviousDefinitions(parentCfe, assignmentsFinder);
          if (assignmentsFinder.isParameterAssignmentFound()) { // parameter was probably re-assigned to another variable
            return true;
          }
        }
      }
      return false;
    }

  }
  
  /**
   * Used once seeding has happened and the tracked value may come from a parameter; it never names
   * a known exit.
   */
  private static final class MethodExitingGuide implements IMethodExitingGuide {

    private final IMethodVisibilityThreshold _methodVisibilityThreshold;

    MethodExitingGuide(IMethodVisibilityThreshold visibilityThreshold) {
      _methodVisibilityThreshold = visibilityThreshold;
    }

    @Override
    public IMethodCall getKnownExit(FlowPath path, IModelMethod modelMethod) {
      return null;
    }

    @Override
    public boolean shouldExitToUnknownCallPoint(FlowPath path, IModelMethod modelMethod) {
      // exit only while something is tracked and the method does not exceed the visibility threshold
      return !((RuleState) path.getState()).getDefaultTrackedSet().isEmpty() && !_methodVisibilityThreshold.isAllowedThresholdExceeded(modelMethod);
    }
  }

}
