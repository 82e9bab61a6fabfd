/*
 * Computes, for each accepted method entry point, the conditions under which its flow paths reach
 * the lines named by precondition inputs, and stores them as recipes in a per-entry-point output.
 * canBeSuspiciousPointImpl accepts a method leader only when the input provider has inputs for it
 * and its method kinds are not excluded. As a side effect it fills the shared output builder, the
 * current identifier and the input list that later steps read, so it must run before
 * createRuleState and PreConditionVD for that entry point. Each path then gets a PreConditionVD
 * whose postSimulation analyzes the simulated elements, builds conditions through a chain of
 * condition creators and hands matching recipes to the collector, while the path builder listener
 * tags how each path ended. postBuildPaths saves the output, and
 * notifySuspiciousPointAnalysisFinished resets the collector, errors, lines to cover and covered
 * lines for the next entry point.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule;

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
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.CompositeConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.ConditionalConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.ExceptionThrowConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.IConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.InstanceofConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.NotEqualZeroConditionCreator;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionResolver;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.engine.RecipeCollector;
import com.ellelia.xtest.flowanalysis.precondition.engine.results.IRecipeResults;
import com.ellelia.xtest.flowanalysis.precondition.engine.results.RecipeResults;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.guide.PreconditionMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines.ICoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.MethodCallStrategy;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.UMethodKind;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.flowanalysis.precondition.io.PreconditionInput;
import com.ellelia.xtest.flowanalysis.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutput;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutputBuilder;
import com.ellelia.xtest.flowanalysis.precondition.io.output.Recipe;
import com.ellelia.xtest.flowanalysis.precondition.io.output.controller.IPreconditionResultsController;
import com.ellelia.xtest.flowanalysis.precondition.io.output.controller.PreconditionResultsControllerFactory;
import com.ellelia.xtest.flowanalysis.precondition.utils.UPrecondition;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.util.UFlowPathUtil;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.language.api.UModelType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Rule enforcer that traverses paths beginning at method leaders and calculates
 * conditions to execute these paths.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class PreconditionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  // Supplies the precondition inputs for a candidate entry point, queried by method signature,
  // file path and CFG in canBeSuspiciousPointImpl.
  private final IPreconditionInputProvider _inputProvider;

  // Inputs of the most recently examined entry point; replaced on every call of
  // canBeSuspiciousPointImpl and read by initializeMethodFromBaseType and matchElement.
  private List<PreconditionInput> _inputsOfEntryPoint;

  // Read once from the global properties in the constructor; an entry point whose method kinds
  // share any element with this set is rejected.
  private Set<String> _excludedEntryPointMethodKinds;

  // Start lines of analyzed elements seen while the calls stack variables hold a single entry,
  // kept in insertion order. Saving outputs removes the lines covered by saved recipes in the
  // entry-point file, and whatever is left is logged as lines without conditions.
  private Set<Integer> _enforcerCoveredLines = new LinkedHashSet<>();

  private final IPreconditionSettings _preconditionSettings;

  // Identifier of the current entry point's CFG, used as the key under which saveOutputs stores
  // the output.
  private ICfgIdentifier _currentIdentifier;

  // Recipes gathered for the current entry point; the listener removes some of them again, and the
  // collector is cleared when the entry point's analysis finishes.
  private RecipeCollector _recipeCollector = new RecipeCollector();

  // Timeout, path-limit and simulation-error flags passed into the built output; set only by this
  // class and reset per entry point.
  private AnalysisErrors _analysisErrors = new AnalysisErrors();

  // Holds entry-point file, method, kinds, target object type and lines to cover; filled in
  // canBeSuspiciousPointImpl and PreConditionVD and consumed when the output is built.
  private PreconditionOutputBuilder _preconditionOutputBuilder = new PreconditionOutputBuilder();

  // The base enforcer receives an empty parameter map; the input provider and excluded kinds are
  // read here so every later entry point uses the same values.
  public PreconditionRuleEnforcer( IPreconditionSettings preconditionSettings, IRuleDescriptor descriptor ) {
    super( new ParameterizableMap(), descriptor );
    _inputProvider = preconditionSettings.getInputProvider();
    _excludedEntryPointMethodKinds = FAGlobalProperties.INSTANCE.getUtaExcludedEntryPointMethodKinds();
    _preconditionSettings = preconditionSettings;
  }

  @Override
  public void initialize( RuleCheckingContext context, PathBuildingEnvironment environment, IPathBuilderFactory forwardPathBuilderFactory,
      IPathBuilderFactory backwardPathBuilderFactory, IRuleRunnerFactory ruleRunnerFactory ) {
    super.initialize( context, environment, forwardPathBuilderFactory, backwardPathBuilderFactory, ruleRunnerFactory );
    // The operator factory is a singleton, so this call sets the presentation provider for all
    // condition operators created afterwards, not just those of this enforcer.
    ConditionOperatorFactory.getInstance().init( _preconditionSettings.getOperatorPresentationProvider() );
  }

  // Maps a cancel instruction to error flags: the time cancel sets the timeout flag; the count
  // cancel and both length cancels set the path-limit flag; any other instruction changes nothing.
  // Flags are only ever raised here, so repeated calls are harmless.
  private void notifyCancellingStatus( PathBuildingInstruction cancellingStatus ) {
    if( cancellingStatus == PathBuildingInstruction.CANCEL_PATH_BUILDING_TIME ) {
      _analysisErrors._bTimeout = true;
    }
    if( cancellingStatus == PathBuildingInstruction.CANCEL_PATH_BUILDING_COUNT ||
        cancellingStatus == PathBuildingInstruction.CANCEL_PATH_LENGTH ||
        cancellingStatus == PathBuildingInstruction.CANCEL_PATH_BUILDING_LENGTH ) {
      _analysisErrors._bPathLimits = true;
    }
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    // Each path end is turned into a status on its PreconditionRuleState: an exception path is
    // handled separately, any other finished path becomes FINISHED, and cancelled paths become
    // CANCELLED.
    return new PathBuilderListener() {
      @Override
      public void pathFinished( FinishedFlowPath path ) {
        ForwardEHContext context = path.getFlowPath().getForwardContext().getEHContext();
        FlowPath flowPath = path.getFlowPath();
        PreconditionRuleState conditionState = (PreconditionRuleState)flowPath.getState();
        // A throw context means the path ended with an exception still propagating, so the recipe
        // may be dropped or tagged with the thrown type.
        if( context instanceof ThrowForwardEHContext ) {
          ThrowForwardEHContext throwForwardContext = (ThrowForwardEHContext)context;
          pathFinishedByExceptionThrown( flowPath, throwForwardContext );
        } else {
          conditionState.setPathStatus( "FINISHED" );
        }
      }

      @Override
      public void pathCancelled( FlowPath path, IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus ) {
        // FINISH is a normal end, so it neither raises error flags nor marks the path as
        // cancelled.
        if( cancellingStatus != PathBuildingInstruction.FINISH ) {
          notifyCancellingStatus( cancellingStatus );
          PreconditionRuleState conditionState = (PreconditionRuleState)path.getState();
          conditionState.setPathStatus( "CANCELLED" );
        }
      }

      @Override
      public void pathBuildingCancelled( IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths ) {
        // Nothing to mark when building ended normally or no path list was passed.
        if( cancellingStatus == PathBuildingInstruction.FINISH || cancelledPaths == null ) {
          return;
        }
        for( FlowPath flowPath : cancelledPaths ) {
          // The flags are raised once per path, which is idempotent since they are only set to
          // true.
          notifyCancellingStatus( cancellingStatus );
          PreconditionRuleState conditionState = (PreconditionRuleState)flowPath.getState();
          conditionState.setPathStatus( "CANCELLED" );
        }
      }

      private void pathFinishedByExceptionThrown( FlowPath flowPath, ThrowForwardEHContext throwForwardContext ) {
        PreconditionRuleState conditionState = (PreconditionRuleState)flowPath.getState();
        IModelGeneralType modelGeneralType = throwForwardContext.getCurrentThrownType();
        // When the last recorded exception cause was a call into a method the path did not enter
        // and its type matches the thrown type, the path's recipe is removed from the collector,
        // so such paths add no recipe. Otherwise the status records the thrown type's identifier,
        // or "?" when the thrown type has no simple type.
        if( conditionState.isLastExceptionCauseIsCallToNonEnteredMethod() &&
            conditionState.isLastExceptionCauseTypeMatch( modelGeneralType ) ) {
          _recipeCollector.remove( conditionState.getRecipe() );
        } else {
          IModelType exceptionType = modelGeneralType.getSimpleType();
          String sExceptionType = exceptionType != null ? exceptionType.getIdentifier() : "?";
          conditionState.setExceptionThrownPathStatus( sExceptionType );
        }
      }
    };
  }

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    IControlFlowElement cfgElement = element.getCfgElement();
    IMethodCfg methodCfg = cfgElement.getCfg();
    IModelMethod modelMethod = methodCfg.getMethod();

    // Only method leaders can start an analysis.
    if( !UControlFlowElement.isMethodLeader( cfgElement ) ) {
      return false;
    }
    // The element's own location is preferred, falling back to the first located element of its
    // CFG; with none the method is not analyzed.
    SourceLocation location = getSourceLocationForElement( cfgElement );
    if( location == null ) {
      return false;
    }
    Set<String> currentEntryPointMethodKinds = UMethodKind.getMethodKinds( modelMethod );
    String sEntryPointMethod = UPrecondition.getSignature( modelMethod );
    String sEntryPointFile = UPrecondition.getFilePath( location );
    String sEntryPointMethodKinds = UMethodKind.getMethodKindsString( currentEntryPointMethodKinds );

    // The builder fields and current identifier are written before the input check, so they change
    // even when this method then returns false.
    _preconditionOutputBuilder.setEntryPointFile( sEntryPointFile );
    _preconditionOutputBuilder.setEntryPointMethod( sEntryPointMethod );
    _preconditionOutputBuilder.setEntryPointMethodKinds( sEntryPointMethodKinds );
    _currentIdentifier = methodCfg.getIdentifier();

    _inputsOfEntryPoint = _inputProvider.getPreconditionInputs( sEntryPointMethod, sEntryPointFile, methodCfg );
    // An empty input list means nothing is asked for this method, so it is not treated as an entry
    // point.
    if( _inputsOfEntryPoint.size() < 1) {
      return false;
    }
    // Reset so a target object type resolved for an earlier entry point does not carry over;
    // initializeMethodFromBaseType may set a new one.
    _preconditionOutputBuilder.setTargetObjectType( null );
    initializeMethodFromBaseType( modelMethod, currentEntryPointMethodKinds );

    // Checked after initializeMethodFromBaseType, so when a target type was found the kinds tested
    // here no longer contain abstractType.
    return !isInputMethodExcluded( currentEntryPointMethodKinds );
  }


  // Uses the first input whose target object type is non-null, resolves in the method's project
  // and passes isNotOverridenMethod; that type becomes the builder's target type and
  // "abstractType" is removed from the caller's kinds set. Inputs with a null type or a type the
  // model cannot resolve are skipped; if none qualifies, the target type stays null.
  private void initializeMethodFromBaseType( IModelMethod modelMethod, Set<String> currentEntryPointMethodKinds ) {
    for( PreconditionInput input : _inputsOfEntryPoint ) {
      String sType = input.getTargetObjectType();
      if( sType == null ) {
        continue;
      }
      IModelType targetObjectType;
      try {
        targetObjectType = modelMethod.getProject().findType( sType );
      } catch( com.ellelia.xtest.language.api.LanguageModelException e ) {
        // A type the model cannot resolve cannot stand for "this".
        Logger.INSTANCE.debug( e );
        continue;
      }
      if( targetObjectType != null && isNotOverridenMethod( modelMethod, targetObjectType ) ) {
        _preconditionOutputBuilder.setTargetObjectType( targetObjectType );
        currentEntryPointMethodKinds.remove( "abstractType" );
        break;
      }
    }
  }

  // Returns the element's location, or the first non-null location in the CFG's iteration order;
  // null only when no element of the CFG has one.
  private static SourceLocation getSourceLocationForElement( IControlFlowElement cfgElement ) {
    SourceLocation location = cfgElement.getSourceLocation();
    if( location == null ) {
      location = getSourceLocationForCFG( cfgElement.getCfg() );
    }
    return location;
  }

  private static SourceLocation getSourceLocationForCFG( IMethodCfg cfg ) {
    for( IControlFlowElement elem : cfg ) {
      if( elem.getSourceLocation() != null ) {
        return elem.getSourceLocation();
      }
    }
    return null;
  }

  // True when the kinds and the excluded kinds share at least one element; an empty set on either
  // side yields false.
  private boolean isInputMethodExcluded(Set<String> currentEntryPointMethodKinds) {
    return !Collections.disjoint( currentEntryPointMethodKinds, _excludedEntryPointMethodKinds );
  }

  // True only when the type is a strict subtype of the method's declaring type and the lowest
  // method found for it in that type is this very method object (reference comparison). For
  // example, if method m is declared in A and B extends A, this holds for B when the lookup in B
  // returns A's m; it fails for A itself or when the lookup returns another method.
  private static boolean isNotOverridenMethod( IModelMethod method, IModelType type ) {
    IModelType declaringType = method.getDeclaringType();
    return declaringType != null && !declaringType.equals( type ) && UModelType.isAssignableFrom( declaringType, type )
        && method == UModelMethod.findTheLowestMethod( type, method );
  }

  @Override
  protected void postBuildPaths() {
    // Runs after all paths of the entry point are built; output is saved unless hidden, and the
    // remaining covered lines are reported afterwards.
    super.postBuildPaths();
    if( !shouldHideOutputs() ) {
      saveOutputs();
    }
    if( _enforcerCoveredLines.size() > 0 ) {
      // Lines are printed sorted through the TreeSet; when outputs are hidden, no lines were
      // pruned, so every collected line appears.
      Logger.INSTANCE.warn( String.format( "No conditions for file %s for method %s for lines %s",
          _preconditionOutputBuilder.getEntryPointFile(), _preconditionOutputBuilder.getEntryPointMethod(),
          new TreeSet( _enforcerCoveredLines ) ) );
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    // Per-entry-point state is cleared only after the base class finishes, so nothing collected
    // for this entry point leaks into the next one.
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    _recipeCollector.clear();
    _preconditionOutputBuilder.clearLinesToCover();
    _analysisErrors.clear();
    _enforcerCoveredLines.clear();
  }

  private boolean shouldHideOutputs() {
    // Output is hidden only when the global property asks for it and the collector holds no
    // recipe.
    return FAGlobalProperties.INSTANCE.shouldHideEntriesWithEmptyPaths() && _recipeCollector.isEmpty();
  }

  private void saveOutputs() {
    // Builds from the collected recipes and current error flags, stores under the current CFG
    // identifier, then prunes covered lines using the recipes of the built output. This is also
    // called from simulationError, so one entry point can be stored more than once.
    PreconditionOutput output = _preconditionOutputBuilder.build( _recipeCollector.getRecipes(), _analysisErrors );
    IPreconditionResultsController controller = PreconditionResultsControllerFactory.INSTANCE.getController();
    controller.saveOutput( _currentIdentifier, output );
    clearEnforcerCoveredLines( output.getRecipes() );
  }

  // Only path entries whose key equals the entry-point file remove lines. For example, with entry
  // file F, a recipe path {F: [10, 12], G: [5]} and covered lines {10, 11, 12}, the covered lines
  // become {11}.
  private void clearEnforcerCoveredLines( List<Recipe> recipes ) {
    String entryPointFile = _preconditionOutputBuilder.getEntryPointFile();
    for( Recipe recipe : recipes ) {
      for( Map.Entry<String, Set<Integer>> entry : recipe.getPath().entrySet() ) {
        if( entryPointFile.equals( entry.getKey() ) ) {
          _enforcerCoveredLines.removeAll( entry.getValue() );
        }
      }
    }
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    // The state takes file and method from the builder, so canBeSuspiciousPointImpl must already
    // have run for this entry point.
    return new PreconditionRuleState( this, startingPath, trackedSetFactory, _preconditionSettings.getCoverableLinesStrategy(),
        _preconditionOutputBuilder.getEntryPointFile(), _preconditionOutputBuilder.getEntryPointMethod() );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new PreConditionVD( state );
  }

  // Rebuilds the lines to cover from scratch: the start line of every element the strategy calls
  // coverable, skipping elements without a location.
  private void setLinesToCover( IMethodCfg methodCfg) {
    _preconditionOutputBuilder.clearLinesToCover();
    ICoverableLinesStrategy strategy = _preconditionSettings.getCoverableLinesStrategy();
    for( Iterator<IControlFlowElement> iterator = methodCfg.iterator(); iterator.hasNext(); ) {
      IControlFlowElement element = iterator.next();
      if( strategy.isCFECoverable( element ) ) {
        SourceLocation location = element.getSourceLocation();
        if( location != null ) {
          _preconditionOutputBuilder.addLinesToCover( location.getStartLine() );
        }
      }
    }
  }

  // Created once per rule state; the constructor configures the path-building environment and the
  // simulated type of this, and postSimulation drives the per-element analysis.
  private class PreConditionVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    private IConditionsCreator _conditionalIConditionsCreator;

    private final IConditionsCreator _compositeIConditionsCreator;

    protected PreConditionVD( RuleState ruleState ) {
      super( PreconditionRuleEnforcer.this, ruleState );
      // The entry method is taken from the CFG of the path's first element.
      IPathElement beginningElement = getPath().getFirstPathElement();
      IMethodCfg methodCfg = beginningElement.getCfgElement().getCfg();
      IModelMethod modelMethod = methodCfg.getMethod();
      IModelType declaringType = modelMethod.getDeclaringType();

      // Method analysis is guided by a call strategy built from the declaring type, and the
      // exiting guide is set to DONT_EXIT for these paths.
      MethodCallStrategy methodCallStrategy = new MethodCallStrategy( declaringType, _preconditionSettings );
      getPathBuildingEnvironment().setMethodAnalysisGuide(
          new PreconditionMethodAnalysisGuide( methodCallStrategy ) );
      getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
      // Lines to cover are recomputed for every new detector, replacing those of earlier paths.
      setLinesToCover( methodCfg);
      // The resolved target object type, when present, overrides the declaring type, so simulation
      // treats the value of this (looked up through the declaring type's reference) as that
      // subtype.
      IModelType thisType = _preconditionOutputBuilder.getTargetObjectType() != null ? _preconditionOutputBuilder.getTargetObjectType() : declaringType;
      if( thisType != null ) {
        USimulationState.applyTypeInformation(
            getSimulationContext(),
            USimulationState.getValue( getSimulationContext(), ThisReference.get( declaringType ) ),
            thisType.toGeneralType(), true );
      }
      // Built last because the null-comparison creator needs the rule state.
      _compositeIConditionsCreator = createCompositeIConditionsCreator();
    }

    /**
     * Creators are attached in a fixed order: null comparison, not-equal-zero, exception throw,
     * instanceof, then conditional. The conditional creator is also kept in its own field so
     * runtimeExceptionFound can use it alone.
     */
    private IConditionsCreator createCompositeIConditionsCreator() {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      _conditionalIConditionsCreator = new ConditionalConditionsCreator( _preconditionSettings );
      CompositeConditionsCreator conditionsCreator = new CompositeConditionsCreator();
      conditionsCreator.attach( _preconditionSettings.getNullComparisonConditionCreator( state ) );
      conditionsCreator.attach( new NotEqualZeroConditionCreator( _preconditionSettings ) );
      conditionsCreator.attach( new ExceptionThrowConditionsCreator( _preconditionSettings ) );
      conditionsCreator.attach( new InstanceofConditionsCreator( _preconditionSettings ) );
      conditionsCreator.attach( _conditionalIConditionsCreator );

      return conditionsCreator;
    }

    @Override
    public void simulationError() {
      super.simulationError();
      // The flag is raised for the whole entry point; for a path of just one element, outputs are
      // saved at once.
      _analysisErrors._bSimulatioErrors = true;
      if( getPath().getSize() == 1 ) {
        saveOutputs();
      }
    }

    @Override
    public void errorNullPointerDereference( Region reference ) {
      super.errorNullPointerDereference( reference );
      runtimeExceptionFound( "NULL_POINTER_DEREFERENCE" );
    }

    @Override
    public void errorDivisionByZero( ISimpleExpression divisor ) {
      super.errorDivisionByZero( divisor );
      // Division by zero on a floating-point type is not counted, since Java gives infinity or NaN
      // there instead of throwing; divisors that are not typed always count.
      if( divisor instanceof ITyped ) {
        if( UModelGeneralType.isFloatingPointType( ((ITyped)divisor).getType() ) ) {
          return;
        }
      }
      runtimeExceptionFound( "DIVISION_BY_ZERO" );
    }

    @Override
    public void errorInvalidCast() {
      super.errorInvalidCast();
      runtimeExceptionFound( "INVALID_CAST" );
    }

    /**
     * Setting the flag makes shouldAnalyze and shouldProcessFurther return false from now on.
     * Before the status is set, the last element is analyzed with only the conditional creator.
     */
    private void runtimeExceptionFound( String sPathStatus ) {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      state.setFoundRuntimeException( true );

      analyzeElement( getPath().getLastPathElement(), _conditionalIConditionsCreator );
      state.setPathStatus( sPathStatus );
    }

    /**
     * Checks run in order: static guard or runtime exception found, element not coverable, path
     * shorter than two elements, then the strategy's coverage test. A path holding only its leader
     * is never analyzed.
     */
    private boolean shouldAnalyze( IPathElement element ) {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      if( state.isAnyStaticVariableNotInitialized() || state.foundRuntimeException() ) {
        return false;
      }
      ICoverableLinesStrategy strategy = _preconditionSettings.getCoverableLinesStrategy();
      if( !strategy.isCFECoverable( element.getCfgElement() ) ) {
        return false;
      }
      if( getPath().getSize() < 2 ) {
        return false;
      }
      return strategy.isPathElementCovered( element, getPath() );
    }

    @Override
    public boolean shouldProcessFurther() {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      // Growth stops once a static guard reads as uninitialized or a runtime exception was found.
      return !state.isAnyStaticVariableNotInitialized() && !state.foundRuntimeException();
    }

    /**
     * Scans the collected guards in the current simulation state and returns true at the first one
     * whose value is an IntegerConstant equal to 1; values of any other kind never count.
     */
    private boolean isAnyStaticVariableNotInitialized() {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      for( StaticVariableInitializationGuard staticVariable : state.getListOfStaticGuardVariables() ) {
        Value staticVariableValue = USimulationStateReading.getValue( getPath().getSimulationState(), staticVariable );
        if( staticVariableValue instanceof IntegerConstant ) {
          if( ((IntegerConstant)staticVariableValue).getValue().intValue() == 1 ) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * True when some input of the entry point matches both the element's line and its file path;
     * false for an empty input list.
     */
    private boolean matchElement( IPathElement element ) {
      int line = UPrecondition.getLine( element.getCfgElement().getSourceLocation() );
      String sFilePath = UPrecondition.getFilePath( element.getCfgElement().getSourceLocation() );
      for( PreconditionInput input : _inputsOfEntryPoint ) {
        if( input.matchLine( line ) && input.matchLineFile( sFilePath ) ) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void postSimulation( IPathElement element ) {
      // The meter is stopped in the finally block, so early returns are timed too.
      _POST_SIMULATION_METER.start();
      try {
        super.postSimulation( element );
        // Pruning the previous line and preparing the state must happen before shouldAnalyze,
        // because prepareForSimulation refreshes the static-guard flag that shouldAnalyze reads.
        removePrevPathElementLineIfIsNotCoverable();
        prepareForSimulation( element );

        // The exception cause is recorded even for elements that are not analyzed, so the listener
        // sees the latest cause when the path ends by a throw.
        findExceptionCause( element );
        if( !shouldAnalyze( element ) ) {
          return;
        }

        analyzeElement( element, _compositeIConditionsCreator );
        SourceLocation location = element.getCfgElement().getSourceLocation();
        if( location != null ) {
          // Only lines reached while the calls stack variables hold exactly one entry are added to
          // the covered-line set.
          if( getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() == 1 ) {
            _enforcerCoveredLines.add( location.getStartLine() );
          }
        }
      } finally {
        _POST_SIMULATION_METER.stop();
      }
    }

    /**
     * Does nothing before a recipe exists; otherwise the previous element's line is dropped from
     * the recipe when the strategy says it is not coverable, given the new last element.
     */
    private void removePrevPathElementLineIfIsNotCoverable() {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      if( !state.existRecipe() ) {
        return;
      }
      IFlowPathElementPointer previous = getPath().getLastElementPointer().getPrevious();
      IPathElement prevElement = previous != null ? previous.getPathElement() : null;
      ICoverableLinesStrategy strategy = _preconditionSettings.getCoverableLinesStrategy();
      if( prevElement != null &&
          !strategy.isPrevPathElementCoverable( getPath().getLastPathElement(), prevElement ) ) {
        state.removeCoveredLine( prevElement );
      }
    }

    /**
     * Only elements matching an input line and file offer the recipe; the collector decides
     * whether to keep it.
     */
    private void tryToSaveOutputPath( IPathElement element ) {
      if( matchElement( element ) ) {
        PreconditionRuleState state = (PreconditionRuleState)getState();
        Recipe outputPath = state.getRecipe();
        _recipeCollector.tryToAddPath( outputPath );
      }
    }

    /**
     * Elements without thrown types leave the previous cause in place; otherwise the types and
     * whether the last pointer is an exit from a non-entered method are stored for
     * pathFinishedByExceptionThrown.
     */
    private void findExceptionCause( IPathElement element ) {
      IModelGeneralType[] types = element.getThrownTypes();
      if( types.length > 0 ){
        boolean isCallToNonEnteredMethod = UFlowPathUtil.isMethodExitFromNonEnteredMethod( getPath().getLastElementPointer() );
        PreconditionRuleState state = (PreconditionRuleState)getState();
        state.setLastExceptionCause( types, isCallToNonEnteredMethod );
      }
    }

    private void prepareForSimulation( IPathElement element ) {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      IFlowPathElementPointer lastElementPointer = state.getPath().getLastElementPointer();
      IPathElement prevElement = lastElementPointer.hasPrevious() ? lastElementPointer.getPrevious().getPathElement() : null;
      // Guards tested by an if statement are collected before the static-guard flag is recomputed
      // at the end of this method.
      if( element instanceof IIfStatement ) {
        collectStaticGuardVariable( (IIfStatement)element );
      }
      // On a method exit after an omitted call, the returned variable's region is tracked and the
      // flag is reset; the state leaves the call on every method exit.
      if( element instanceof MethodExit ) {
        if( state.isOmmitedMethodCall() ) {
          trackDefinedVariableRegion( (MethodExit)element );
          state.setIsOmmitedMethodCall( false );
        }
        state.exitFromMethodCall();
      }
      // When the previous element opened a catch block scope, its parameter is tracked as
      // non-null, since a caught exception reference is never null in Java.
      if( prevElement instanceof IScopeStart ) {
        IScopeStart scopeStart = (IScopeStart)prevElement;
        VariableVisibilityScope scope = scopeStart.getScope();
        IParameter parameter = scope instanceof CatchBlockParameterScope ?
            ((CatchBlockParameterScope)scope).getParameter() : null;
        if( parameter != null ) {
          state.trackNonNullValue( (ILValue)parameter );
        }
      }
      boolean isAnyStaticVariableNotInitialized = isAnyStaticVariableNotInitialized();
      state.setIsAnyStaticVariableNotInitialized( isAnyStaticVariableNotInitialized );
    }

    /**
     * Adds the region of the variable defined by the call to the first tracked set keyed
     * "RETURNED_VALUE_OF_NOT_ENTERED_METHOD", creating that key in the first empty set if no set
     * has it. A variable without a region is ignored.
     */
    private void trackDefinedVariableRegion( MethodCallPathElement methodCallPathElement ) {
      RuleState ruleState = getState();
      ILValue definedVariable = methodCallPathElement.getMethodCall().getDefinedVariable();
      Region definedVariableRegion = USimulationStateReading.getRegion( ruleState.getSimulationState(),
          definedVariable );
      if( definedVariableRegion == null ) {
        return;
      }
      TrackedSet trackedSet = ruleState.getFirstTrackedSetContainedKeyValue( "RETURNED_VALUE_OF_NOT_ENTERED_METHOD" );
      if( trackedSet == null ) {
        trackedSet = ruleState.getFirstEmptyTrackedSet();
        trackedSet.addEmptyValue( "RETURNED_VALUE_OF_NOT_ENTERED_METHOD" );
      }
      trackedSet.add( definedVariableRegion );
    }

    /**
     * A new recipe is offered to the collector at once when the element before the last one
     * matches an input, so a recipe can be recorded from the moment it is created.
     */
    private void createAndInitOutputPath() {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      state.createAndInitRecipe();
      if( matchPrevLastElement() ) {
        Recipe outputPath = state.getRecipe();
        _recipeCollector.tryToAddPath( outputPath );
      }
    }

    /**
     * False when the last element has no predecessor.
     */
    private boolean matchPrevLastElement() {
      IFlowPathElementPointer pointer = getPath().getLastElementPointer();
      pointer = pointer.getPrevious();
      if( pointer == null ) {
        return false;
      }
      return matchElement( pointer.getPathElement() );
    }

    /**
     * Creates the recipe on first use, then computes conditions. Non-empty results go onto a deep
     * clone that replaces the state's recipe, so the earlier recipe object, which the collector
     * may already hold, is not modified. Failures only log a warning; the line is still marked
     * covered and saving is still tried.
     */
    private void analyzeElement( IPathElement element, IConditionsCreator conditionsCreator ) {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      if( !state.existRecipe() ) {
        createAndInitOutputPath();
      }
      try {
        IRecipeResults recipeResult = createConditionsIfNeeded( conditionsCreator );
        if( !recipeResult.isEmpty() ) {
          Recipe clone = UDeepCloning.getClone( new IdentityHashMap<>(), state.getRecipe() );
          state.setRecipe( clone );
          clone.setRecipeResults( recipeResult );
        }
      } catch( PreconditionException | CloneNotSupportedException e ) {
        Logger.INSTANCE.warn( e.getMessage() );
      }
      state.addCoveredLine( element );

      tryToSaveOutputPath( element );
    }

    /**
     * Returns RecipeResults.EMPTY when the creator declines the last pointer; otherwise a fresh
     * ConditionResolver computes conditions for the whole path.
     */
    private IRecipeResults createConditionsIfNeeded( IConditionsCreator conditionsCreator ) throws PreconditionException {
      FlowPath path = getPath();
      if( conditionsCreator.shouldCreateConditions( path.getLastElementPointer() ) ) {
        return new ConditionResolver( conditionsCreator, _preconditionSettings ).createConditions(
            path );
      }
      return RecipeResults.EMPTY;
    }

    /**
     * Only a control value that is itself a static initialization guard is collected; other
     * conditions are ignored.
     */
    private void collectStaticGuardVariable( IIfStatement ifStatement ) {
      PreconditionRuleState state = (PreconditionRuleState)getState();
      ISimpleExpression controlValue = ifStatement.getControlValue();
      if( controlValue instanceof StaticVariableInitializationGuard ) {
        state.addStaticGuardVariable( (StaticVariableInitializationGuard)controlValue );
      }
    }
  }

  // Error flags exposed read-only to the output; only the enclosing class can set or clear them.
  public static class AnalysisErrors {

    private boolean _bSimulatioErrors;

    private boolean _bTimeout;

    private boolean _bPathLimits;

    public boolean existPathLimits() {
      return _bPathLimits;
    }

    public boolean existSimulatioErrors() {
      return _bSimulatioErrors;
    }

    public boolean existTimeout() {
      return _bTimeout;
    }

    private void clear() {
      _bSimulatioErrors = false;
      _bTimeout = false;
      _bPathLimits = false;
    }
  }

  // Static, so one meter accumulates postSimulation timings across all enforcer instances.
  private static final PerformanceMeter _POST_SIMULATION_METER = UProfiler.getMeter( "PreconditionRuleEnforcer.postSimulation" );

}
