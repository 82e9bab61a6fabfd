/*
 * Finds, for each entry-point method that has precondition inputs, the conditions (recipes) under
 * which the requested lines are reached, by simulating every path from the method leader.
 * canBeSuspiciousPoint selects the entry point and fills the shared output builder and input list.
 * createRuleState and createViolationDetector then build per-path state and a detector that, after
 * each simulated element, resolves conditions through a chain of condition creators and offers
 * recipes that reach a requested line to the shared recipe collector. The path listener sets each
 * path's status, or drops recipes for exceptions thrown from non-entered calls. postBuildPaths
 * publishes the method's output, resets the shared collections and warns about analysed lines that
 * no saved recipe covers.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ThrowForwardEHContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.precondition.ConditionResolver;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.RecipeCollector;
import com.ellelia.xtest.flowanalysis.precondition.input.IPreconditionInputProvider;
import com.ellelia.xtest.flowanalysis.precondition.json.PreconditionInput;
import com.ellelia.xtest.flowanalysis.precondition.json.output.PreconditionOutput;
import com.ellelia.xtest.flowanalysis.precondition.json.output.PreconditionOutputBuilder;
import com.ellelia.xtest.flowanalysis.precondition.json.output.PreconditionOutputsCollector;
import com.ellelia.xtest.flowanalysis.precondition.json.output.Recipe;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.provider.CompositeConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.provider.ConditionalConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.provider.ExceptionThrowConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.provider.IConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.provider.InstanceofConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.provider.NotEqualZeroConditionCreator;
import com.ellelia.xtest.flowanalysis.precondition.results.IRecipeResults;
import com.ellelia.xtest.flowanalysis.precondition.results.RecipeResults;
import com.ellelia.xtest.flowanalysis.precondition.rule.guide.PreconditionMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.precondition.rule.lines.ICoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.MethodCallStrategy;
import com.ellelia.xtest.flowanalysis.precondition.rule.method.kind.UMethodKind;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.util.UFlowPathUtil;
import com.ellelia.xtest.flowanalysis.util.UPrecondition;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.language.api.UModelType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collects the conditions (recipes) under which the requested lines of an entry point method are reached.
 * Paths are built by simulation, starting at the leader of each entry point method.
 */
public class PreconditionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  private final IPreconditionInputProvider _inputProvider;
  /**
   * Inputs for the current entry point, replaced in canBeSuspiciousPoint and read by matchElement
   * and initializeMethodFromBaseType; it is null until canBeSuspiciousPoint has reached the
   * provider.
   */
  private List<PreconditionInput> _inputsOfEntryPoint;
  /**
   * An entry point is skipped when any of its method kinds is also in this set.
   */
  private Set<String> _excludedEntryPointMethodKinds;
  /**
   * Start lines of analysed elements at a call-stack size of one, in insertion order; lines found
   * in a saved recipe's path for the entry file are removed, and whatever is left is warned about
   * in postBuildPaths and then cleared.
   */
  private Set<Integer> _enforcerCoveredLines = new LinkedHashSet<>();
  private final IPreconditionSettings _preconditionSettings;
  /**
   * Identifier of the current method CFG; saveOutputs stores the output under it.
   */
  private ICfgIdentifier _currentIdentifier;

  /**
   * Shared by all paths of the current entry point and cleared in postBuildPaths, so recipes from
   * different entry points are not mixed.
   */
  private RecipeCollector _recipeCollector = new RecipeCollector();
  /**
   * Holds the entry point file, method, kinds, target object type and lines to cover;
   * createRuleState and PreConditionVD read these values, so canBeSuspiciousPoint must set them
   * before paths are built.
   */
  private PreconditionOutputBuilder _preconditionOutputBuilder = new PreconditionOutputBuilder();

  public PreconditionRuleEnforcer(IPreconditionSettings preconditionSettings, IRuleDescriptor descriptor) {
    // The rule gets an empty parameter map; the excluded method kinds are read once, here, from
    // the global properties.
    super(new ParameterizableMap(), descriptor);
    _inputProvider = preconditionSettings.getInputProvider();
    _excludedEntryPointMethodKinds = FAGlobalProperties.INSTANCE.getUtaExcludedEntryPointMethodKinds();
    _preconditionSettings = preconditionSettings;
  }

  @Override
  public void initialize(RuleCheckingContext context,
      PathBuildingEnvironment environment,
      IPathBuilderFactory forwardPathBuilderFactory,
      IPathBuilderFactory backwardPathBuilderFactory,
      IRuleRunnerFactory ruleRunnerFactory) {
    super.initialize(context, environment, forwardPathBuilderFactory, backwardPathBuilderFactory, ruleRunnerFactory);
    // Configures the singleton operator factory with this rule's presentation provider, so the
    // conditions created later are formatted the way these settings specify.
    ConditionOperatorFactory.getInstance().init(_preconditionSettings.getOperatorPresentationProvider());
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    // A new listener is created on each call; it only turns path outcomes into status values on
    // the PreconditionRuleState of the path.
    return new PathBuilderListener() {

      @Override
      public void pathFinished(FinishedFlowPath path) {
        ForwardEHContext context = path.getFlowPath().getForwardContext().getEHContext();
        FlowPath flowPath = path.getFlowPath();
        PreconditionRuleState conditionState = (PreconditionRuleState)flowPath.getState();
        // Paths that end by throwing are handled separately; every other finished path gets the
        // FINISHED status.
        if (context instanceof ThrowForwardEHContext) {
          ThrowForwardEHContext throwForwardContext = (ThrowForwardEHContext)context;
          pathFinishedByExceptionThrown(flowPath, throwForwardContext);

        } else {
          conditionState.setPathStatus("FINISHED");
        }
      }

      @Override
      public void pathCancelled(FlowPath path,
          IPathGrowthListener cancellingValidator,
          PathBuildingInstruction cancellingStatus) {
        // A FINISH instruction is not treated as a cancellation, so the path keeps the status it
        // already has.
        if (cancellingStatus != PathBuildingInstruction.FINISH) {
          PreconditionRuleState conditionState = (PreconditionRuleState)path.getState();
          conditionState.setPathStatus("CANCELLED");
        }
      }

      @Override
      public void pathBuildingCancelled(IPathGrowthListener cancellingValidator,
          PathBuildingInstruction cancellingStatus,
          List<FlowPath> cancelledPaths) {
        // A null list of cancelled paths is ignored rather than iterated.
        if (cancellingStatus != PathBuildingInstruction.FINISH && cancelledPaths != null) {
          for (FlowPath flowPath : cancelledPaths) {
            PreconditionRuleState conditionState = (PreconditionRuleState)flowPath.getState();
            conditionState.setPathStatus("CANCELLED");
          }
        }
      }

      private void pathFinishedByExceptionThrown(FlowPath flowPath, ThrowForwardEHContext throwForwardContext) {
        PreconditionRuleState conditionState = (PreconditionRuleState)flowPath.getState();
        IModelGeneralType modelGeneralType = throwForwardContext.getCurrentThrownType();
        // When the last recorded exception cause was a call to a non-entered method and its type
        // matches the thrown type, the path's recipe is taken out of the collector, so exceptions
        // raised by skipped callees produce no recipe. Otherwise the path status records the
        // thrown type's identifier, or "?" when there is no simple type.
        if (conditionState.isLastExceptionCauseIsCallToNonEnteredMethod()
            && conditionState.isLastExceptionCauseTypeMatch(modelGeneralType)) {
          _recipeCollector.remove(conditionState.getRecipe());
        } else {

          IModelType exceptionType = modelGeneralType.getSimpleType();
          final String sExceptionType = exceptionType != null ? exceptionType.getIdentifier() : "?";

          conditionState.setExceptionThrownPathStatus(sExceptionType);
        }
      }
    };
  }

  @Override
  public boolean canBeSuspiciousPoint(IPathElement element) {
    // Accepts only method leaders that have a source location and at least one precondition input,
    // and whose kinds are not excluded. The builder's entry-point fields and the current
    // identifier are overwritten before the input check, so they change even for methods that are
    // then rejected.
    IControlFlowElement cfgElement = element.getCfgElement();
    IMethodCfg methodCfg = cfgElement.getCfg();
    IModelMethod modelMethod = methodCfg.getMethod();

    if (!UControlFlowElement.isMethodLeader(cfgElement)) {
      return false;
    }
    // The element's own location is used if present; otherwise the first located element of the
    // CFG is used.
    SourceLocation location = getSourceLocationForElement(cfgElement);
    if (location == null) {
      return false;
    }

    Set<String> currentEntryPointMethodKinds = UMethodKind.getMethodKinds(modelMethod);
    String sEntryPointMethod = UPrecondition.getSignature(modelMethod);
    String sEntryPointFile = UPrecondition.getFilePath(location);
    // The kinds string is built before initializeMethodFromBaseType can remove "abstractType", so
    // the output still lists that kind.
    String sEntryPointMethodKinds = UMethodKind.getMethodKindsString(currentEntryPointMethodKinds);

    _preconditionOutputBuilder.setEntryPointFile(sEntryPointFile);
    _preconditionOutputBuilder.setEntryPointMethod(sEntryPointMethod);
    _preconditionOutputBuilder.setEntryPointMethodKinds(sEntryPointMethodKinds);
    _currentIdentifier = methodCfg.getIdentifier();

    _inputsOfEntryPoint = _inputProvider.getPreconditionInputs(sEntryPointMethod, sEntryPointFile, methodCfg);

    if (_inputsOfEntryPoint.size() < 1) {
      return false;
    }

    // Resets the target type so that one from a previous entry point cannot leak into this one.
    _preconditionOutputBuilder.setTargetObjectType(null);

    // This may drop "abstractType" from the kinds, so a method that resolves to a concrete target
    // type is not excluded because of that kind.
    initializeMethodFromBaseType(modelMethod, currentEntryPointMethodKinds);

    return !isInputMethodExcluded(currentEntryPointMethodKinds);
  }

  /**
   * The first input whose target type is found in the project, and for which the method is
   * inherited without being overridden, sets the builder's target object type; the loop stops at
   * that first match.
   */
  private void initializeMethodFromBaseType(IModelMethod modelMethod, Set<String> currentEntryPointMethodKinds) {
    for (PreconditionInput input : _inputsOfEntryPoint) {
      String sType = input.getTargetObjectType();
      if (sType == null) {
        continue;
      }
      IModelType targetObjectType = modelMethod.getProject().findType(sType);
      if (targetObjectType != null && isNotOverridenMethod(modelMethod, targetObjectType)) {
        _preconditionOutputBuilder.setTargetObjectType(targetObjectType);
        currentEntryPointMethodKinds.remove("abstractType");
        break;
      }
    }
  }

  /**
   * Returns null only when neither the element nor any element of its CFG has a source location.
   */
  private static SourceLocation getSourceLocationForElement(IControlFlowElement cfgElement) {
    SourceLocation location = cfgElement.getSourceLocation();
    if (location == null) {
      location = getSourceLocationForCFG(cfgElement.getCfg());
    }
    return location;
  }

  private static SourceLocation getSourceLocationForCFG(IMethodCfg cfg) {
    for (IControlFlowElement elem : cfg) {
      if (elem.getSourceLocation() != null) {
        return elem.getSourceLocation();
      }
    }
    return null;
  }

  private boolean isInputMethodExcluded(Set<String> currentEntryPointMethodKinds) {
    // For example, kinds {abstractType, static} against excluded {static} share an element, so
    // disjoint is false and the method is excluded; an empty excluded set excludes nothing.
    return !Collections.disjoint(currentEntryPointMethodKinds, _excludedEntryPointMethodKinds);
  }

  /**
   * True only when type is a proper subtype of the declaring type and the lowest method found for
   * type is this very method instance (reference comparison), meaning type does not override it.
   */
  private static boolean isNotOverridenMethod(IModelMethod method, IModelType type) {
    IModelType declaringType = method.getDeclaringType();
    return declaringType != null && !declaringType.equals(type)
        && UModelType.isAssignableFrom(declaringType, type)
        && method == UModelMethod.findTheLowestMethod(type, method);
  }

  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    if (!shouldHideOutputs()) {
      saveOutputs();
    }
    _recipeCollector.clear();
    _preconditionOutputBuilder.clearLinesToCover();

    if (_enforcerCoveredLines.size() > 0) {
      Logger.getParasoftLogger().warn(String.format("No conditions for file %s for method %s for lines %s",
        _preconditionOutputBuilder.getEntryPointFile(), _preconditionOutputBuilder.getEntryPointMethod(),
        new TreeSet<>(_enforcerCoveredLines)));
      _enforcerCoveredLines.clear();
    }
  }

  private boolean shouldHideOutputs() {
    // Output is hidden only when the global option is on and no recipe was collected.
    return FAGlobalProperties.INSTANCE.shouldHideEntriesWithEmptyPaths() && _recipeCollector.isEmpty();
  }

  private void saveOutputs() {
    // Builds the output from all collected recipes and registers it in the global outputs
    // collector under the current CFG identifier.
    PreconditionOutput output = _preconditionOutputBuilder.build(_recipeCollector.getRecipes());
    PreconditionOutputsCollector.INSTANCE.add(_currentIdentifier, output);
    clearEnforcerCoveredLines(output.getRecipes());
  }

  /**
   * Only path entries keyed by the entry-point file remove lines; lines of other files in a
   * recipe's path are ignored.
   */
  private void clearEnforcerCoveredLines(List<Recipe> recipes) {
    String entryPointFile = _preconditionOutputBuilder.getEntryPointFile();
    for (Recipe recipe : recipes) {
      for (Map.Entry<String, Set<Integer>> entry : recipe.getPath().entrySet()) {
        if (entryPointFile.equals(entry.getKey())) {
          _enforcerCoveredLines.removeAll(entry.getValue());
        }
      }
    }
  }

  @Override
  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
    // Each path state gets the coverable-lines strategy and the entry file and method that the
    // builder holds at this moment.
    return new PreconditionRuleState(this, startingPath, trackedSetFactory,
      _preconditionSettings.getCoverableLinesStrategy(), _preconditionOutputBuilder.getEntryPointFile(),
      _preconditionOutputBuilder.getEntryPointMethod());
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new PreConditionVD(state);
  }

  /**
   * Per-path detector that prepares the simulation for the entry point, records thrown-exception
   * causes and static initialisation guards, and turns each eligible element into recipe
   * conditions.
   */
  private class PreConditionVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    /**
     * The conditional creator is kept on its own because runtime-exception handling uses only it;
     * it is assigned inside createCompositeIConditionsCreator, which is why it is not final.
     */
    private IConditionsCreator _conditionalIConditionsCreator;
    private final IConditionsCreator _compositeIConditionsCreator;

    protected PreConditionVD(RuleState ruleState) {
      super(ruleState);

      IPathElement beginningElement = getPath().getFirstPathElement();
      IMethodCfg methodCfg = beginningElement.getCfgElement().getCfg();

      IModelMethod modelMethod = methodCfg.getMethod();

      IModelType declaringType = modelMethod.getDeclaringType();
      MethodCallStrategy methodCallStrategy = new MethodCallStrategy(declaringType, _preconditionSettings);

      // Calls go through the method call strategy for the declaring type, and DONT_EXIT keeps the
      // simulation from leaving the entry method to its callers.
      getPathBuildingEnvironment()
          .setMethodAnalysisGuide(new PreconditionMethodAnalysisGuide(methodCallStrategy));
      getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);

      // Refills the builder's lines to cover with the coverable lines of the entry method for this
      // path.
      setLinesToCover(methodCfg);

      // The target object type found for the inputs takes priority over the declaring type, so the
      // simulated value of this is given the more specific type.
      IModelType thisType = _preconditionOutputBuilder.getTargetObjectType() != null
          ? _preconditionOutputBuilder.getTargetObjectType()
          : declaringType;

      if (thisType != null) {
        USimulationState.applyTypeInformation(getSimulationContext(),
          USimulationState.getValue(getSimulationContext(), ThisReference.get(declaringType)), thisType.toGeneralType(),
          true);
      }

      _compositeIConditionsCreator = createCompositeIConditionsCreator();
    }

    /**
     * Builds a composite in the order null comparison, not-equal-zero, exception throw, instanceof
     * and conditional; the null-comparison creator comes from the settings and receives this
     * path's state.
     */
    private IConditionsCreator createCompositeIConditionsCreator() {
      PreconditionRuleState state = (PreconditionRuleState)getState();

      _conditionalIConditionsCreator = new ConditionalConditionsCreator(_preconditionSettings);
      CompositeConditionsCreator conditionsCreator = new CompositeConditionsCreator();

      conditionsCreator.attach(_preconditionSettings.getNullComparisonConditionCreator(state));
      conditionsCreator.attach(new NotEqualZeroConditionCreator(_preconditionSettings));
      conditionsCreator.attach(new ExceptionThrowConditionsCreator(_preconditionSettings));
      conditionsCreator.attach(new InstanceofConditionsCreator(_preconditionSettings));
      conditionsCreator.attach(_conditionalIConditionsCreator);
      return conditionsCreator;
    }

    @Override
    public void errorNullPointerDereference(Region reference) {
      super.errorNullPointerDereference(reference);
      // Each of these error callbacks marks the path as ended by a runtime exception and sets its
      // status.
      runtimeExceptionFound("NULL_POINTER_DEREFERENCE");
    }

    @Override
    public void errorDivisionByZero(ISimpleExpression divisor) {
      super.errorDivisionByZero(divisor);
      // Floating-point division by zero does not throw in Java, as it yields infinity or NaN, so
      // only non-floating divisors count as a runtime exception.
      if (!(divisor instanceof ITyped && UModelGeneralType.isFloatingPointType(((ITyped)divisor).getType()))) {
        runtimeExceptionFound("DIVISION_BY_ZERO");
      }
    }

    @Override
    public void errorInvalidCast() {
      super.errorInvalidCast();
      runtimeExceptionFound("INVALID_CAST");
    }

    /**
     * The flag is set first, so shouldAnalyze and shouldProcessFurther reject this path from now
     * on. The last element is still analysed with only the conditional creator, and the status is
     * set after that analysis.
     */
    private void runtimeExceptionFound(String sPathStatus) {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      state.setFoundRuntimeException(true);
      analyzeElement(getPath().getLastPathElement(), _conditionalIConditionsCreator);
      state.setPathStatus(sPathStatus);
    }

    /**
     * Skips elements on paths with an uninitialised static guard or a runtime exception, elements
     * the strategy does not treat as coverable, paths of fewer than two elements, and elements the
     * strategy reports as not covered on this path.
     */
    private boolean shouldAnalyze(IPathElement element) {
      PreconditionRuleState state = (PreconditionRuleState)getState();

      if (state.isAnyStaticVariableNotInitialized() || state.foundRuntimeException()) {
        return false;
      }

      ICoverableLinesStrategy strategy = _preconditionSettings.getCoverableLinesStrategy();

      if (!strategy.isCFECoverable(element.getCfgElement())) {
        return false;
      }
      if (getPath().getSize() < 2) {
        return false;
      }
      return strategy.isPathElementCovered(element, getPath());
    }

    @Override
    public boolean shouldProcessFurther() {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      // Path building continues only while neither stop condition is set on the state.
      return !state.isAnyStaticVariableNotInitialized() && !state.foundRuntimeException();
    }

    /**
     * A tracked guard whose simulated value is the integer constant 1 makes this true; any other
     * value, including a value that is not a constant, does not.
     */
    private boolean isAnyStaticVariableNotInitialized() {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      for (StaticVariableInitializationGuard staticVariable : state.getListOfStaticGuardVariables()) {
        Value staticVariableValue =
            USimulationStateReading.getValue(getPath().getSimulationState(), staticVariable);
        if (staticVariableValue instanceof IntegerConstant) {
          if (((IntegerConstant)staticVariableValue).getValue().intValue() == 1) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * An element matches when one input accepts both its line and its file path.
     */
    private boolean matchElement(IPathElement element) {
      int line = UPrecondition.getLine(element.getCfgElement().getSourceLocation());
      String sFilePath = UPrecondition.getFilePath(element.getCfgElement().getSourceLocation());
      for (PreconditionInput input : _inputsOfEntryPoint) {
        if (input.matchLine(line) && input.matchLineFile(sFilePath)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void postSimulation(IPathElement element) {
      // The meter is stopped in finally, so early returns are also timed.
      _POST_SIMULATION_METER.start();
      try {
        super.postSimulation(element);
        // Preparation and exception-cause tracking run for every element, before shouldAnalyze can
        // reject it, so state stays up to date even on skipped elements.
        prepareForSimulation(element);
        findExceptionCause(element);
        if (!shouldAnalyze(element)) {
          return;
        }
        analyzeElement(element, _compositeIConditionsCreator);

        SourceLocation location = element.getCfgElement().getSourceLocation();
        // Lines are recorded only while the call-stack variables have a single entry, so lines
        // reached in callees are not added.
        if (location != null && getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() == 1) {
          _enforcerCoveredLines.add(location.getStartLine());
        }
      } finally {
        _POST_SIMULATION_METER.stop();
      }
    }

    /**
     * The recipe is offered only when the element is on a requested line; tryToAddPath decides
     * whether it is kept.
     */
    private void tryToSaveOutputPath(IPathElement element) {
      if (matchElement(element)) {
        PreconditionRuleState state = (PreconditionRuleState)getState();
        Recipe outputPath = state.getRecipe();
        _recipeCollector.tryToAddPath(outputPath);
      }
    }

    /**
     * Stores the thrown types and whether the last pointer is an exit from a non-entered method;
     * pathFinishedByExceptionThrown compares them with the type finally thrown.
     */
    private void findExceptionCause(IPathElement element) {
      IModelGeneralType[] types = element.getThrownTypes();
      if (types.length > 0) {
        boolean isCallToNonEnteredMethod =
            UFlowPathUtil.isMethodExitFromNonEnteredMethod(getPath().getLastElementPointer());

        PreconditionRuleState state = (PreconditionRuleState)getState();
        state.setLastExceptionCause(types, isCallToNonEnteredMethod);
      }
    }

    /**
     * Updates path state from the element and from the element just before it on the path.
     */
    private void prepareForSimulation(IPathElement element) {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      IFlowPathElementPointer lastElementPointer = state.getPath().getLastElementPointer();

      final IPathElement prevElement =
          lastElementPointer.hasPrevious() ? lastElementPointer.getPrevious().getPathElement() : null;

      if (element instanceof IIfStatement) {
        collectStaticGuardVariable((IIfStatement)element);
      }
      // At every method exit the state leaves a call; for an omitted call, the returned value's
      // region is tracked first and the flag is reset.
      if (element instanceof MethodExit) {
        if (state.isOmmitedMethodCall()) {
          trackDefinedVariableRegion((MethodExit)element);
          state.setIsOmmitedMethodCall(false);
        }
        state.exitFromMethodCall();
      }
      // Right after the start of a catch scope, the catch parameter is tracked as non-null, since
      // a caught exception reference is never null.
      if (prevElement instanceof IScopeStart) {
        IScopeStart scopeStart = (IScopeStart)prevElement;
        VariableVisibilityScope scope = scopeStart.getScope();
        ILValue exceptionValue =
            scope instanceof CatchBlockParameterScope ? ((CatchBlockParameterScope)scope).getParameter() : null;
        if (exceptionValue != null) {
          state.trackNonNullValue(exceptionValue);
        }
      }
      // Recomputed on every element, so the flag follows the current values of the guards.
      boolean isAnyStaticVariableNotInitialized = isAnyStaticVariableNotInitialized();
      state.setIsAnyStaticVariableNotInitialized(isAnyStaticVariableNotInitialized);
    }

    /**
     * Does nothing when the defined variable has no region in the simulation state. Otherwise the
     * region is added to the first tracked set holding the key, which is created when missing, so
     * every such region on a path shares one set.
     */
    private void trackDefinedVariableRegion(MethodCallPathElement methodCallPathElement) {
      SimulationBasedRuleEnforcer.RuleState ruleState = getState();
      ILValue definedVariable = methodCallPathElement.getMethodCall().getDefinedVariable();
      Region definedVariableRegion =
          USimulationStateReading.getRegion(ruleState.getSimulationState(), definedVariable);
      if (definedVariableRegion == null) {
        return;
      }

      TrackedSet trackedSet = ruleState.getFirstTrackedSetContainedKeyValue("RETURNED_VALUE_OF_NOT_ENTERED_METHOD");
      if (trackedSet == null) {
        trackedSet = ruleState.addNewTrackedSet();
        trackedSet.addEmptyValue("RETURNED_VALUE_OF_NOT_ENTERED_METHOD");
      }
      trackedSet.add(definedVariableRegion);
    }

    /**
     * The recipe is created lazily on the first analysed element; if the element before the last
     * one on the path is on a requested line, the new recipe is offered at once.
     */
    private void createAndInitOutputPath() {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      state.createAndInitRecipe();
      if (matchPrevLastElement()) {
        Recipe outputPath = state.getRecipe();
        _recipeCollector.tryToAddPath(outputPath);
      }
    }

    private boolean matchPrevLastElement() {
      IFlowPathElementPointer pointer = getPath().getLastElementPointer();
      pointer = pointer.getPrevious();
      // A path with a single element has no previous pointer.
      if (pointer == null) {
        return false;
      }
      return matchElement(pointer.getPathElement());
    }

    /**
     * When new results appear, the recipe is deep-copied before they are attached, so recipes
     * already handed to the collector keep their earlier results. Resolution or cloning failures
     * are only logged, and the element is still counted as covered and checked for saving.
     */
    private void analyzeElement(IPathElement element, IConditionsCreator conditionsCreator) {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      if (!state.existRecipe()) {
        createAndInitOutputPath();
      }

      try {
        IRecipeResults recipeResult = createConditionsIfNeeded(conditionsCreator);
        if (!recipeResult.isEmpty()) {
          Recipe clone = UDeepCloning.getClone(new IdentityHashMap<Object, Object>(), state.getRecipe());
          state.setRecipe(clone);
          clone.setRecipeResults(recipeResult);
        }
      } catch (PreconditionException | CloneNotSupportedException e) {
        Logger.getLogger().warn(e.getMessage());
      }

      state.addCoveredLine(element);
      tryToSaveOutputPath(element);
    }

    /**
     * The resolver runs only when the creator accepts the path's last element pointer; otherwise
     * the empty result leaves the recipe unchanged.
     */
    private IRecipeResults createConditionsIfNeeded(IConditionsCreator conditionsCreator)
        throws PreconditionException {
      FlowPath path = getPath();
      if (conditionsCreator.shouldCreateConditions(path.getLastElementPointer())) {
        return new ConditionResolver(conditionsCreator, _preconditionSettings).createConditions(path);
      }
      return RecipeResults.EMPTY;
    }

    private void collectStaticGuardVariable(IIfStatement ifStatement) {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      ISimpleExpression controlValue = ifStatement.getControlValue();
      // Only a guard used directly as the control value is recorded, for
      // isAnyStaticVariableNotInitialized to check.
      if (controlValue instanceof StaticVariableInitializationGuard) {
        state.addStaticGuardVariable(((StaticVariableInitializationGuard)controlValue));
      }
    }
  }

  /**
   * Clears the builder's lines, then adds the start line of each coverable element of the method
   * that has a source location.
   */
  private void setLinesToCover(IMethodCfg methodCfg) {
    _preconditionOutputBuilder.clearLinesToCover();

    ICoverableLinesStrategy strategy = _preconditionSettings.getCoverableLinesStrategy();
    for (IControlFlowElement element : methodCfg) {
      if (strategy.isCFECoverable(element)) {
        SourceLocation location = element.getSourceLocation();
        if (location != null) {
          _preconditionOutputBuilder.addLinesToCover(location.getStartLine());
        }
      }
    }
  }

  /**
   * Static meter, shared by every enforcer instance, that times postSimulation.
   */
  private static final PerformanceMeter _POST_SIMULATION_METER =
      UProfiler.getMeter("PreconditionRuleEnforcer.postSimulation");
}
