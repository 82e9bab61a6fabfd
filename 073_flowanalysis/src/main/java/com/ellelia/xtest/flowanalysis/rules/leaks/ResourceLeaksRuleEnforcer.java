/*
 * Detects leaks of opened resources and memory by tracking the symbolic regions that hold a newly
 * opened resource while each flow path is simulated forward, and reporting when the last tracked
 * reference is overwritten or removed before any matching close. The constructors build
 * method-call matchers from models for open, close, status and store methods, and the store
 * matcher is wrapped according to the rule parameters. Each path carries a ResourceLeaksRuleState
 * with several tracked sets: a default set, a heap set and a set of container objects. Detectors
 * receive the simulation callbacks: preSimulation looks for closes and clears every set, while
 * removals, assignments and copies check whether a resource was lost. An optional validator on the
 * state records values reachable from outside the analysed method and adds references after each
 * step, so that resources stored in such fields are not reported as lost.
 */
package com.ellelia.xtest.flowanalysis.rules.leaks;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FollowingElementsBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReferenceCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationStateTraverser;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationStateTraverserVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.AbstractMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.StoreMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.AllReferencesSimulationPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.RegionReferencesDumper;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrMethodMatcher;
import com.ellelia.xtest.language.api.matchers.UModelMatching;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.MultiAspectModelDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.StoreModelInterpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;

/**
 * Base Rule Enforcer for rules related to open/closable resources: memory leaks, resource leaks,
 * etc.
 */
public abstract class ResourceLeaksRuleEnforcer extends ForwardRuleEnforcer {
  /**
   * Position of the heap-region set in the state's tracked-sets list. Open calls fill it through
   * getHeapRegion, and closes whose heap argument is absent from it are ignored. The key array
   * returned by getTrackedSetsKeys holds null at this position.
   */
  private final static int _HEAP_TRACKED_SET = 1;
  /**
   * Position of the set of objects that hold a tracked region through a chain of fields.
   * processFieldStoringResource fills it and scope ends prune it. While this set is non-empty and
   * fields store resources, checkResourceLost reports no loss.
   */
  private final static int _CONTAINER_CLASSES_TRACKED_SET = 2;

  /**
   * Display key used at this set's position in getTrackedSetsKeys.
   */
  private static final String _TRACKED_SET_FOR_CONTAINER_CLASSES_NAME =
      "Classes containing references to the tracked region";

  /**
   * Non-final because the public constructors assign it only after delegating to the private
   * constructor. createSuspiciousPointMatcher passes it on, so its descriptors decide which calls
   * start tracking.
   */
  private IMethodCallMatcher<MultiAspectModelDescriptor> _openResourceMatcher = null;
  /**
   * Status-query matcher. At method exits, ResourceLeaksDetector uses it to write a known constant
   * into the call result when the queried resource is tracked.
   */
  private MethodCallMatcher<ResourceMethodDescriptor> _resourceStatusModeler = null;
  /**
   * Union of the open and status matchers. Only customizeStoreMatcher reads it, so that resource
   * API calls get the empty store descriptor instead of the any-method default.
   */
  private IMethodCallMatcher<MultiAspectModelDescriptor> _compositeResourceMatcher = null;
  /**
   * Set by the model-builder constructor, and replaced whenever a rule state receives an open
   * descriptor that carries its own close matcher. The resourceMatcher constructors leave it null
   * until that happens.
   */
  private IMethodCallMatcher<MultiAspectModelDescriptor> _closeResourceMatcher = null;
  private final IMethodCallMatcher<ModelMethodDescriptor> _storeMatcher;
  /**
   * Either the any-method or the empty store descriptor, chosen by isThirdPartyMethodsStoreAny. It
   * is passed to every BinaryMethodsExecutionMode this enforcer builds.
   */
  private final ModelMethodDescriptor _defaultStoreMethodDescriptor;
  private final BinaryMethodsExecutionMode _binaryMethodsExecutionMode;
  private final ResourceParameters _parameters;
  /**
   * These live on the enforcer, not on the path state.
   * ResourceLeaksRuleState.setResourceOpenDescriptor writes them, so the most recent call decides
   * messages, sameApi results and whether removal checks run, for every state of this enforcer.
   */
  private ResourceMethodDescriptor _descriptor = null;
  private boolean _isMemory = false;
  /**
   * Assigned only by the constructor that takes maxPenalty. Otherwise it keeps the int default of
   * zero, which getMaxPenalty returns.
   */
  private int _maxPenalty;
  /**
   * Read once from the parameters. It turns on container-class tracking in the detectors, the open
   * matcher and checkResourceLost.
   */
  private final boolean _fieldsStoreResources;

  /**
   * Builds all matchers from the model builder. The open matcher needs the open-resource or
   * heap-method aspect with the force-analysis property, the close matcher needs the close or
   * heap-method aspect, and the status matcher covers the is-opened and is-closed aspects.
   */
  protected ResourceLeaksRuleEnforcer( IModelersBuilder modelBuilder, ResourceParameters parameters,
      ParameterizableMap params ) {
    // Runs the shared initialisation first; the fields assigned below overwrite the nulls set
    // there. If the stream array passed here is empty, the store matcher starts as FALSE_MATCHER.
    this( parameters, UIO.EMPTY_MODEL_STREAMS, params );
    // Both the open and the close aspect lists include the heap-method aspect, so getHeapRegion
    // can find a heap-argument descriptor for open calls and for close calls.
    ModelAspectId[] aOpenResourceAspects =
        new ModelAspectId[]{ModelAspectId.OPEN_RESOURCE_MODEL, ModelAspectId.RESOURCE_HEAP_METHOD_MODEL};
    ModelAspectId[] aCloseResourceAspects =
        new ModelAspectId[]{ModelAspectId.CLOSE_RESOURCE_MODEL, ModelAspectId.RESOURCE_HEAP_METHOD_MODEL};

    AbstractMethodMatcher<MultiAspectModelDescriptor> closeResourceMethodModeler =
        UModels.getMultiAspectModeler( modelBuilder, aCloseResourceAspects, new ModelAspectId[0] );

    AbstractMethodMatcher resourceStatusModeler =
        UModels.getModeler( modelBuilder, new ModelAspectId[]{
            ModelAspectId.ISOPENED_RESOURCE_MODEL, ModelAspectId.ISCLOSED_RESOURCE_MODEL} );
    ModelAspectId[] aProperties = new ModelAspectId[]{ModelAspectId.FORCEANALYSIS_METHOD};
    AbstractMethodMatcher<MultiAspectModelDescriptor> multiAspectResourceModeler =
        UModels.getMultiAspectModeler( modelBuilder, aOpenResourceAspects, aProperties );

    _openResourceMatcher = new MethodCallMatcher<MultiAspectModelDescriptor>( multiAspectResourceModeler );
    _closeResourceMatcher = new MethodCallMatcher<MultiAspectModelDescriptor>( closeResourceMethodModeler );
    _resourceStatusModeler = new MethodCallMatcher<ResourceMethodDescriptor>( resourceStatusModeler );

    // Only customizeStoreMatcher uses this OR of the open and status modelers, to recognise
    // resource API calls.
    _compositeResourceMatcher = new MethodCallMatcher<MultiAspectModelDescriptor>( CompositeOrMethodMatcher.create( new AbstractMethodMatcher<?>[]{
        multiAspectResourceModeler, resourceStatusModeler} ) );
  }

  /**
   * Creates a resource leak rule enforcer with provided matcher of methods acquiring resources.
   * @param resourceMatcher method describing APIs associated with resources acquired by other method
   * @param modelBuilder
   * @param parameters resource leak rule parameters
   * @param storeModelStreams model streams describing Store API
   */
  protected ResourceLeaksRuleEnforcer( AbstractMethodMatcher<MultiAspectModelDescriptor> resourceMatcher, IModelersBuilder modelBuilder, ResourceParameters parameters,
      InputStream[] storeModelStreams, ParameterizableMap ruleParameters) {
    // The status modeler here also covers CHECK_RESOURCE_MODEL, which getStatusConstant maps to
    // the descriptor's configured value. No close matcher is created here; it comes later from
    // setResourceOpenDescriptor.
    this( parameters, storeModelStreams,ruleParameters );
    AbstractMethodMatcher<ResourceMethodDescriptor> resourceModeller =
        UModels.getModeler( modelBuilder, ModelAspectId.ISOPENED_RESOURCE_MODEL,
            ModelAspectId.ISCLOSED_RESOURCE_MODEL, ModelAspectId.CHECK_RESOURCE_MODEL );

    _openResourceMatcher = new MethodCallMatcher<MultiAspectModelDescriptor>( resourceMatcher );
    _resourceStatusModeler = new MethodCallMatcher<ResourceMethodDescriptor>( resourceModeller );

    _compositeResourceMatcher = new MethodCallMatcher<MultiAspectModelDescriptor>( CompositeOrMethodMatcher.create( new AbstractMethodMatcher<?>[]{
        resourceMatcher, resourceModeller} ) );
  }

  /**
   * Creates a resource leak rule enforcer with provided matcher of methods acquiring resources.
   * @param resourceMatcher method describing APIs associated with resources acquired by other method
   * @param modelBuilder
   * @param parameters resource leak rule parameters
   * @param storeModelStreams model streams describing Store API
   * @param maxPenalty max penalty that can be assigned to this rule
   */
  protected ResourceLeaksRuleEnforcer( AbstractMethodMatcher<MultiAspectModelDescriptor> resourceMatcher, IModelersBuilder modelBuilder, ResourceParameters parameters,
                                       InputStream[] storeModelStreams, ParameterizableMap ruleParameters, int maxPenalty ) {
    // Same setup as the five-argument constructor, and it also records the penalty limit returned
    // by getMaxPenalty.
    this(resourceMatcher, modelBuilder, parameters, storeModelStreams, ruleParameters);
    _maxPenalty = maxPenalty;
  }

  private ResourceLeaksRuleEnforcer( ResourceParameters parameters,
      InputStream[] storeModelStreams, ParameterizableMap ruleParameters ) {
    // Shared initialisation. It fixes the store matcher, its default descriptor, the
    // binary-methods execution mode and the field-storing flag. The public constructors then fill
    // in the open, status and composite matchers.
    super( ruleParameters);
    _parameters = parameters;

    // A store matcher is built from the model only when streams are supplied. Otherwise no call
    // matches as a store.
    IMethodCallMatcher<ModelMethodDescriptor> storeMatcher = (storeModelStreams.length != 0) ?
        new MethodCallMatcher<ModelMethodDescriptor>( UModels.<ModelMethodDescriptor>getModeler(
            UModels.buildModel( storeModelStreams, new StoreModelInterpreter() ),
            ModelAspectId.STORE_RESOURCE_MODEL, null ) ) : IMethodCallMatcher.FALSE_MATCHER;

    // When unmodelled third-party methods are assumed to store anything, the default descriptor
    // becomes any-method. The matcher is then wrapped so that resource API calls still resolve to
    // the empty descriptor.
    if (parameters.isThirdPartyMethodsStoreAny()) {
      _defaultStoreMethodDescriptor = _ANY_METHOD_DESCRIPTOR;
      storeMatcher = customizeStoreMatcher( storeMatcher );
    }
    else {
      // The default descriptor here is empty. Missing boolean parameters count as false. The
      // pattern wrapper is applied last, so it consults its regex only when the store wrapper
      // inside it finds no match.
      _defaultStoreMethodDescriptor = _EMPTY_METHOD_DESCRIPTOR;
      Boolean nonMemberMethodsStore =
          ruleParameters.getBooleanValue( "nonMemberMethodsStoreResource" );
      if (nonMemberMethodsStore != null && nonMemberMethodsStore) {
        storeMatcher = new StoreMethodCallMatcher( storeMatcher );
      }
      Boolean patternNameMethodsStore =
          ruleParameters.getBooleanValue( "patternNameMethodsStore" );
      if (patternNameMethodsStore != null && patternNameMethodsStore) {
        storeMatcher = getPatternNameMatcher( storeMatcher, ruleParameters.getStringValue( "patternName" ) );
      }
    }
    _storeMatcher = storeMatcher;
    // The detectors share this instance through getBinaryMethodsExecutionMode. The completion
    // listener builds its own instance with a null first argument instead.
    _binaryMethodsExecutionMode =
        new BinaryMethodsExecutionMode( Boolean.FALSE, _storeMatcher, _defaultStoreMethodDescriptor, true );
    _fieldsStoreResources = parameters.doFieldsStoreResource();
  }

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement pathElement ) {
    if (pathElement instanceof MethodCallPathElement) {
      return true;
    }
    else if (pathElement instanceof ISimpleAssignment) {
      IExpression rhs = ((ISimpleAssignment)pathElement).getDefiningExpression();
      return rhs instanceof AllocationExpression;
    }
    return false;
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new ResourceLeaksRuleState( startingPath, trackedSetFactory );
  }

  /**
   * If true, then fields that store a resource are not verified for reachability.
   */
  public boolean dontConsiderStoringOfResourcesToFields() {
    return true;
  }

  @Override
  public RuleListener createCompletionRuleListener( final RuleState ruleState ) {
    // With the early return, completion listeners never initialise the validator on the state.
    if (dontConsiderStoringOfResourcesToFields()) {
      return new RuleListener.EmptyRuleListener( ruleState, true, new BinaryMethodsExecutionMode( null, _storeMatcher, _defaultStoreMethodDescriptor, true ) );
    }

    // Initialises the state's validator once. The listener then runs the validator's bookkeeping
    // before each element and adds its pending references after each element.
    if ( ruleState instanceof ResourceLeaksRuleState){
      ((ResourceLeaksRuleState)ruleState).initVerificationForFieldsStoringResources();
    }
    return new RuleListener.EmptyRuleListener( ruleState, true, new BinaryMethodsExecutionMode( null, _storeMatcher, _defaultStoreMethodDescriptor, true ) ) {

      @Override
      public boolean preSimulation( IPathElement pathElement ) {
        RuleState state = getState();
        if( state instanceof ResourceLeaksRuleState ) {
          ((ResourceLeaksRuleState)getState()).testFieldsReachabilityIfNecessary( pathElement );
        }
        return super.preSimulation( pathElement );
      }

      @Override
      public void postSimulation( IPathElement pathElement ) {
        RuleState state = getState();
        if( state instanceof ResourceLeaksRuleState ) {
          ((ResourceLeaksRuleState)getState()).postSimulateFieldsReachabilityTest();
        }
      }
    };
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    // Decides whether a path that finished with a resource still open is a violation. A thread
    // terminator uses shouldReportOnThreadTerminator, which is true here. Application termination
    // reports unless the descriptor or parameters suppress it. Any other finish uses
    // shouldReportViolationWhenSearchFinished, which is false here.
    return new PathBuilderListener() {

      @Override
      public void pathFinished( FinishedFlowPath finishedPath ) {
        ResourceLeaksRuleState state =
            (ResourceLeaksRuleState)finishedPath.getFlowPath().getState();

        FollowingElementsBuilder.FinishedPathIndicator finishingIndicator = finishedPath.getFinishingIndicator();
        // && binds tighter than ||, so the entry-point test applies even when the indicator is
        // null. For example, a path that ends at the terminator with suppression enabled reports
        // nothing.
        boolean bApplicationTermination =
            finishingIndicator != null && isApplicationTermination( finishingIndicator ) ||
                pathEndsInsideEntryPoint( finishedPath.getFlowPath() );
        boolean bViolation;
        // The thread-terminator case is checked first, so it overrides the application-termination
        // result computed above.
        if (finishingIndicator == FollowingElementsBuilder.FinishedPathIndicator.ENCOUNTER_THREAD_TERMINATOR) {
          bViolation = shouldReportOnThreadTerminator();
        }
        else {
          bViolation = bApplicationTermination ? !dontReportLeakAtApplicationTermination() :
              shouldReportViolationWhenSearchFinished();
        }

        if (bViolation) {
          state.getRuleListener().violate( finishedPath, ResourceLeaksRuleEnforcer.this, getErrorMessagePattern() );
        }
      }
    };
  }

  /**
   * Returns true only when the last element's method is an entry point and every caller in the
   * call graph is also an entry point. A method with no callers passes the second test, because
   * allMatch on an empty stream is true.
   */
  private boolean pathEndsInsideEntryPoint( FlowPath path ) {
    IModelMethod currentMethod = path.getLastPathElement().getCfgElement().getCfg().getMethod();
    if (!UFlags.isEntryPoint( currentMethod.getFlags() )) {
      return false;
    }

    if (!Arrays.asList( getPathBuildingEnvironment().getMethodCallGraph().getMethodsCallingMethod( currentMethod ) )
        .stream().map( method -> method.getFlags() ).allMatch( flags -> UFlags.isEntryPoint( flags ) )) {
      return false;
    }

    return true;
  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {
    // Violations are presented through the regions that refer to the tracked regions. A structure
    // region with no references of its own is named through the references of its first field
    // region.
    return new ResourceLeaksPresentationProvider( violation ) {
      @Override
      protected RegionReferencesDumper getRegionRefsDumper( AbstractSimulationState simulationState ) {
        ReferenceCollector references = new ReferenceCollector( simulationState, null )
        {
          @Override
          public References getReferencesForRegion( Region region ) {
            References result = super.getReferencesForRegion( region );
            if (result.isEmpty() && region instanceof StructureRegion) {
              Region firstField = ((StructureRegion)region).getFirstFieldRegion();
              if (firstField != null) {
                return References.asReferences( getReferencesCollection( firstField ) );
              }
            }
            return result;
          }
        };
        return new RegionReferencesDumper( references, getReferenceDumper() );
      }

      @Override
      protected Collection<Region> getRegionsForPresentation( Collection<Region> regions, AbstractSimulationState simulationState ) {
        Collection<Region> referringRegions = new ArrayList<Region>();
        for( Region trackedRegion : regions ) {
          Collection<Region> onlyFakeRegions = USimulationStateReading.getReferringRegions( simulationState, trackedRegion );
          referringRegions.addAll( onlyFakeRegions );
        }
        return referringRegions.isEmpty() ? regions : referringRegions;
      }
    };
  }

  @Override
  protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
    return true;
  }

  /**
   * If true, then violation will be reported even if desired resource closure hasn't been
   * encountered.
   */
  protected boolean shouldReportViolationWhenSearchFinished() {
    return false;
  }

  protected boolean shouldReportOnThreadTerminator() {
    return true;
  }

  @Override
  public boolean usesSlices() {
    return false;
  }

  @Override
  protected int getMaxPenalty() {
    return _maxPenalty;
  }

  /**
   * Returns true, when the application stops execution after a termination, e.g. Runtime.exit().
   */
  protected boolean isApplicationTermination(FollowingElementsBuilder.FinishedPathIndicator finishingIndicator) {
    return finishingIndicator == FollowingElementsBuilder.FinishedPathIndicator.ENCOUNTER_TERMINATOR;
  }

  @Override
  protected String[] getTrackedSetsKeys() {
    return new String[]{"Tracked variables", null, _TRACKED_SET_FOR_CONTAINER_CLASSES_NAME};
  }

  static TrackedSet getHeapTrackedSet( RuleState state ) {
    return state.getTrackedSetsArrayList().get( _HEAP_TRACKED_SET );
  }

  static TrackedSet getContainerClassesTrackedSet( RuleState state ) {
    return state.getTrackedSetsArrayList().get( _CONTAINER_CLASSES_TRACKED_SET );
  }

  /**
   * Runs after a definition has been simulated. When the value written to a field is an lvalue, an
   * allocation or a call result, and a tracked region is reachable from that field's region, each
   * enclosing object on the access chain is added to the container set. For example, a.b.c = r
   * with r tracked adds the regions of a.b and of a.
   */
  protected void processFieldStoringResource( ISingleDefinition statement,
      RuleState ruleState, ISimulationContext simulationContext ) {
    ILValue definedVariable = statement.getDefinedVariable();
    if (definedVariable instanceof FieldAccess) {
      FieldAccess fieldAccess = (FieldAccess)definedVariable;
      IExpression definingExpression = statement.getDefiningExpression();
      ISimpleExpression[] values = definingExpression.getValues();
      // Checking the length first guards against expressions that have no simple values.
      boolean shouldTestReachability =
          (values.length > 0 && values[0] instanceof ILValue) || definingExpression instanceof AllocationExpression ||
              definingExpression instanceof IMethodCall;
      if (shouldTestReachability) {
        Region fieldRegion = USimulationState.getRegion( simulationContext, definedVariable );
        TrackedSet defaultTrackedSet = ruleState.getDefaultTrackedSet();
        if (UTracked.isTrackedReachable( fieldRegion, defaultTrackedSet, ruleState)) {
          // The loop climbs one parent per pass and stops at the first parent that is not a field
          // access.
          while (fieldAccess != null) {
            ILValue parent = fieldAccess.getParent();
            Region regionToAdd = USimulationState.getRegion( simulationContext, parent );
            getContainerClassesTrackedSet( ruleState ).add( regionToAdd );
            if (parent instanceof FieldAccess) {
              fieldAccess = (FieldAccess)parent;
            }
            else {
              fieldAccess = null;
            }
          }
        }
      }
    }
  }

  /**
   * Returns a heap argument region of method provided in argument
   */
  static Region getHeapRegion( IMethodCall call, MultiAspectModelDescriptor methodDescriptor, RuleState state ) {
    IMethodDescriptor heapMethodDescriptor =
        methodDescriptor.getMethodDescriptor( ModelAspectId.RESOURCE_HEAP_METHOD_MODEL );
    if (heapMethodDescriptor != null) {
      Collection<Region> heapRegions = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER.getAffectedRegions( call,
          heapMethodDescriptor, state.getSimulationContext() );
      if (!heapRegions.isEmpty()) {
        return heapRegions.iterator().next();
      }
    }
    return null;
  }

  @Override
  protected final SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
    return createOpenResourceMatcher( state, _openResourceMatcher );
  }

  /**
   * Creates the matcher of methods opening resources.
   */
  protected OpenResourceMethodMatcher createOpenResourceMatcher( RuleState state,
                                                                 IMethodCallMatcher<MultiAspectModelDescriptor> resourceMatcher ) {
    // When memory resources are processed, the matcher also inspects simple assignments after
    // simulation, so that new expressions matched by UResourceLeaks.matchNewOperator start
    // tracking. This runs before the base postSimulation.
    if ( _parameters.shouldProcessMemoryResource()) {
      return new OpenGenericResourceMethodMatcher( state, resourceMatcher ) {
        @Override
        public void postSimulation( IPathElement pathElement ) {
          if (pathElement instanceof ISimpleAssignment) {
            UResourceLeaks.matchNewOperator( (ISimpleAssignment) pathElement,
                (ResourceLeaksRuleState) getState(), _parameters.getMemoryDescriptor() );
          }
          super.postSimulation( pathElement );
        }
      };
    } else {
      return new OpenGenericResourceMethodMatcher( state, resourceMatcher );
    }
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    // The memory detector is chosen only when memory processing is on and sameApi matches the
    // memory descriptor. sameApi is true when both descriptors are null, and it reads the
    // enforcer-wide descriptor as it stands when the detector is created.
    if (_parameters.shouldProcessMemoryResource() && sameApi( _parameters.getMemoryDescriptor())) {
      return new MemoryLeaksDetector(state);
    }
    return new ResourceLeaksDetector(state);
  }

  /**
   * Per-path state. The array flag is set when the opening call's name ends in new[], and the
   * memory detector compares it with each deallocation's array flag. The validator stays null
   * until initVerificationForFieldsStoringResources runs.
   */
  protected class ResourceLeaksRuleState extends RuleState {
    private boolean _bArray = false;
    private GlobalVariableAccessibilityValidator _fieldsStoringResourcesVerificator;

    public ResourceLeaksRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    public boolean isArray() {
      return _bArray;
    }

    void setArray( boolean bArray ) {
      this._bArray = bArray;
    }

    /**
     * Writes the enclosing enforcer's descriptor and memory flag, so every state of this enforcer
     * is affected. It replaces the close matcher only when the descriptor supplies one, and sets
     * the cause and point messages that the presentation provider reads.
     */
    public void setResourceOpenDescriptor( ResourceMethodDescriptor descriptor, boolean bIsMemory ) {
      _isMemory = bIsMemory;
      _descriptor = descriptor;
      AbstractMethodMatcher<MultiAspectModelDescriptor> closeMatcher =
          descriptor.getCloseMatcher();
      if (closeMatcher != null) {
        _closeResourceMatcher = new MethodCallMatcher<MultiAspectModelDescriptor>( closeMatcher );
      }
      setCauseMessage( _descriptor.getCauseMessage() );
      setViolationPointMessage( _descriptor.getPointMessage() );
    }

    /**
     * A null descriptor clears only the memory flag and keeps the previous enforcer-wide
     * descriptor and close matcher.
     */
    public void setResourceOpenDescriptor( ResourceMethodDescriptor descriptor ) {
      if (descriptor != null) {
        setResourceOpenDescriptor( descriptor, descriptor.isMemory() );
      }
      else {
        _isMemory = false;
      }
    }

    /**
     * Does nothing until initVerificationForFieldsStoringResources has created the validator.
     * postSimulateFieldsReachabilityTest behaves the same way.
     */
    public void testFieldsReachabilityIfNecessary( IPathElement pathElement ) {
      if (_fieldsStoringResourcesVerificator != null) {
        _fieldsStoringResourcesVerificator.process( pathElement );
      }
    }

    public void postSimulateFieldsReachabilityTest() {
      if (_fieldsStoringResourcesVerificator != null) {
        _fieldsStoringResourcesVerificator.addReferencesInPostSimulation();
      }
    }

    /**
     * Idempotent: a second call keeps the existing validator and its reference counts.
     */
    public void initVerificationForFieldsStoringResources() {
      if (_fieldsStoringResourcesVerificator == null) {
        _fieldsStoringResourcesVerificator = new GlobalVariableAccessibilityValidator(this);
      }
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      ResourceLeaksRuleState clone = (ResourceLeaksRuleState) super.deepClone( clones );
      if (_fieldsStoringResourcesVerificator != null) {
        clone._fieldsStoringResourcesVerificator = _fieldsStoringResourcesVerificator.getClone( clone );
      }
      return clone;
    }
  }

  /**
   * Shared detector logic. Closing clears every tracked set. Assignments, removals and copies of a
   * tracked region report a leak when that region held the last reference, and otherwise drop it
   * from tracking.
   */
  protected abstract class AbstractResourceLeaksDetector extends ForwardViolationDetector {

    protected AbstractResourceLeaksDetector( RuleState state ) {
      super( state );
      // Makes path building analyse all method bodies, consistent with shouldProcessMethodBody
      // returning TRUE.
      getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
    }

    @Override
    public Boolean shouldProcessMethodBody() {
      return Boolean.TRUE;
    }

    @Override
    public void postSimulation( IPathElement pathElement ) {
      RuleState ruleState = getState();
      SimulationStateTraverser traverser =
          new SimulationStateTraverser( ruleState.getSimulationState(), false, false );
      SimulationStateTraverserVisitor traverserVisitor = new SimulationStateTraverserVisitor() {

        @Override
        public boolean visit( Region region ) {
          // Returning false stops the descent below a fake region. Traversal still goes on for the
          // remaining tracked regions after FINISH has been set.
          if (super.visit( region )) {
            if (FakeRegionsFactory.isFake( region )) {
              AbstractResourceLeaksDetector self = AbstractResourceLeaksDetector.this;
              self.getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
              return false;
            }
            else {
              return true;
            }
          }
          return false;
        }
      };
      // Check if any fake region is referred.
      TrackedSet defaultTrackedSet = ruleState.getDefaultTrackedSet();
      defaultTrackedSet.getContainer().forEach(
          trackedRegion -> traverser.traverse( trackedRegion, traverserVisitor ) );
      if (_fieldsStoreResources && pathElement instanceof ISingleDefinition) {
        processFieldStoringResource( (ISingleDefinition)pathElement, getState(), getSimulationContext() );
      }
      if ( pathElement instanceof ISingleDefinition) {
        IExpression expression = ((ISingleDefinition) pathElement).getDefiningExpression();
        if ( expression instanceof CastOperatorExpression && ((CastOperatorExpression)expression).getValues().length == 1 &&
             ((CastOperatorExpression)expression).getValues()[0] instanceof ILValue){
          Region target = USimulationStateReading.getRegion( getState().getSimulationState(), ((ISingleDefinition)pathElement).getDefinedVariable());
          Region source = USimulationStateReading.getRegion( getState().getSimulationState(), (ILValue) ((CastOperatorExpression)expression).getValues()[0]);
          // The loss check comes before the copy. If the target held the last tracked reference,
          // the leak is reported and tracking is not copied onto the overwritten region.
          if ( shouldCheckRegionRemove( source ) && !checkResourceLost( target )) {
            super.regionCopy( source, target );
          }
        }
      }
      ((ResourceLeaksRuleState)getState()).postSimulateFieldsReachabilityTest();
    }

    @Override
    public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
      return _binaryMethodsExecutionMode;
    }

    @Override
    public boolean preSimulation( IPathElement pathElement ) {
      if (_fieldsStoreResources && pathElement instanceof IScopeEnd) {
        IScopedVariable[] members = ((IScopeEnd)pathElement).getScope().getMembers();
        Arrays.asList( members ).stream().map(
            iScopedVariable -> USimulationState.getRegion( getState().getSimulationContext(), iScopedVariable ) ).forEach(
                ResourceLeaksRuleEnforcer.getContainerClassesTrackedSet( getState() )::remove );
      }

      ((ResourceLeaksRuleState)getState()).testFieldsReachabilityIfNecessary( pathElement );
      if (checkResourceClosed( pathElement, getState().getDefaultTrackedSet() )) {
        closeResource();
        return false;
      }
      return super.preSimulation( pathElement );
    }

    /**
     * Clears every tracked set, including the heap and container sets, so the path no longer
     * tracks anything.
     */
    protected final void closeResource() {
      getState().getTrackedSetsArrayList().forEach( TrackedSet::clear );
    }

    /**
     * Tells if <code>pathElement</code> closes resource tracked with variables from
     * <code>resourceSet</code>
     */
    protected boolean checkResourceClosed( IPathElement pathElement, TrackedSet resourceSet ) {
      Collection<Region> closableVariables = getClosableVariables( pathElement );
      return closableVariables.stream().anyMatch( region -> resourceSet.contains( region ) || closedByFirstField( region ) );
    }

    /**
     * Closing a structure's first field counts as closing the structure. For example, if tracked
     * structure S has field f at offset zero and f is closed, the result is true.
     */
    private boolean closedByFirstField( Region regionToClose ) {
      for (SubRegionBinding binding : getState().getSimulationState().getSubRegionBindings( regionToClose )) {
        if (binding instanceof FieldBinding) {
          FieldBinding fieldBinding = (FieldBinding)binding;
          StructureRegion parent = fieldBinding.getParentRegion();
          if (fieldBinding.getSourceField().getOffset() == 0 && getState().getDefaultTrackedSet().contains( parent )) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public void regionCopy( Region source, Region target ) {
      if (!shouldCheckRegionRemove( source )) {
        return;
      }
      if (!checkResourceLost( target )) {
        super.regionCopy( source, target );
      }
    }

    @Override
    public void regionAssignment( Region region, Value value, RegionAssignmentInfo info ) {
      checkRegionRemove( region );
    }

    @Override
    public void formulaFactFound( Region region, Formula formula ) {
      checkRegionRemove( region );
    }

    @Override
    public void assignmentInLoopFound( Region assignedRegion, UnknownDependencyInLoop assignment,
        boolean isSimpleAssignment ) {
      checkRegionRemove( assignedRegion );
    }

    @Override
    public void preRegionRemoval( Region region ) {
      regionRemoval( region );
    }

    @Override
    public boolean canBeRemoved( Region region ) {
      RuleState state = getState();
      return !UTracked.isTrackedReachable( region, state.getDefaultTrackedSet(), state) && super.canBeRemoved( region );
    }

    @Override
    public void regionRemoval( Region region ) {
      if (!checkResourceLost( region )) {
        super.regionRemoval( region );
        // Removes the last tracked region when it is only kept by a dependency cycle.
        checkLastRegion( region );
      }
    }

    /**
     * Returns regions that are closed with a statement.
     */
    protected abstract Collection<Region> getClosableVariables( IPathElement pathElement );

    /**
     * Reports the leak when the region was the last reference. Otherwise it stops tracking the
     * region, because its content has been replaced.
     */
    private void checkRegionRemove( Region region ) {
      if (shouldCheckRegionRemove( region )) {
        if (!checkResourceLost( region )) {
          RuleState state = getState();
          state.getDefaultTrackedSet().remove( region );
        }
      }
    }

    private boolean shouldCheckRegionRemove( Region region ) {
      return !_isMemory;
    }

    /**
     * Acts only when exactly one tracked region remains. The replacement is that region itself
     * when it holds a value. Otherwise it is the single other region, not counting the removed
     * one, that refers to its reference. If a cycle is found, the tracked region is removed as
     * well.
     */
    private void checkLastRegion( Region removedRegion ) {
      RuleState ruleState = getState();
      TrackedSet trackedSet = ruleState.getDefaultTrackedSet();
      if (trackedSet.getSnapshotSet().size() != 1) {
        return;
      }
      Region trackedRegion = trackedSet.iterator().next();
      AbstractSimulationState simulationState = ruleState.getSimulationState();
      Value replacementValue = simulationState.getValue( trackedRegion );
      Region replacementRegion = null;
      // A tracked region without a value is represented by its reference. With no reference
      // either, there is nothing to follow and the check ends.
      if (replacementValue == null) {
        replacementValue = simulationState.getReference( trackedRegion );
        if (replacementValue == null) {
          return;
        }
        Collection<Region> referringRegions =
            new ArrayList<Region>( simulationState.getReferringRegions( replacementValue ) );
        referringRegions.remove( removedRegion );
        if (referringRegions.size() != 1) {
          return;
        }
        replacementRegion = referringRegions.iterator().next();
      }
      else {
        replacementRegion = trackedRegion;
      }

      if (isDependencyCycleDetected( removedRegion, replacementRegion, simulationState, replacementValue )) {
        regionRemoval( trackedRegion );
      }
    }

    /**
     * Checks if removed region reference represents dependency cycle in graph.
     */
    private boolean isDependencyCycleDetected( Region removedRegion, Region replacementRegion,
        AbstractSimulationState simulationState, Value replacementValue ) {
      for (SubRegionBinding subRegionBinding : simulationState.getSubRegionBindings( replacementRegion )) {
        // Any binding that is not a field breaks the pattern. Only the first binding of r2Field
        // decides the result.
        if (!(subRegionBinding instanceof FieldBinding)) {
          return false;
        }
        StructureRegion parentRegion = ((FieldBinding)subRegionBinding).getParentRegion();
        Collection<Region> referringRegions =
            new ArrayList<Region>( simulationState.getReferringRegions( simulationState.getReference( parentRegion ) ) );
        referringRegions.remove( removedRegion );
        if (referringRegions.size() != 1) {
          return false;
        }
        Region r2Field = referringRegions.iterator().next();
        for (SubRegionBinding r2FieldBinding : simulationState.getSubRegionBindings( r2Field )) {
          if (!(r2FieldBinding instanceof FieldBinding)) {
            return false;
          }
          StructureRegion r2ParentRegion = (StructureRegion)r2FieldBinding.getContainingRegion();
          Value r2Value = simulationState.getReference( r2ParentRegion );
          Collection<Region> referringRegionsForReplacementValue =
              new ArrayList<Region>( simulationState.getReferringRegions( r2Value ) );
          referringRegionsForReplacementValue.remove( removedRegion );
          if (referringRegionsForReplacementValue.size() != 1) {
            return false;
          }
          return replacementValue.equals( r2Value );
        }
      }
      return false;
    }

    private boolean checkResourceLost( Region region ) {
      // Once a violation is recorded no further loss is reported. That keeps the removal and
      // assignment callbacks on their normal path.
      if (hasViolation()) {
        return false;
      }
      ResourceLeaksRuleState ruleState = (ResourceLeaksRuleState)getState();
      FlowPath path = ruleState.getPath();
      // When leaks at application termination are suppressed and the path ends in an entry point,
      // a loss just before a return is ignored. A loss followed only by scope ends up to the end
      // of the graph is ignored too.
      if (dontReportLeakAtApplicationTermination() &&
          pathEndsInsideEntryPoint( path)
        ) {
        IFlowPathElementPointer currentPathElementPointer = path.getLastElementPointer();
        // Walks backwards from the last element over scope ends. The first element of the path is
        // never examined, because the loop requires a previous element.
        while (currentPathElementPointer.hasPrevious()) {
          IPathElement pathElement = currentPathElementPointer.getPathElement();
          if (pathElement instanceof IReturnStatement) {
            return false;
          }
          else if (!(pathElement instanceof IScopeEnd)) {
            break;
          }
          currentPathElementPointer = currentPathElementPointer.getPrevious();
        }

        IControlFlowElement lastCfgElement = path.getLastPathElement().getCfgElement();
        // Follows single-successor chains of scope ends. Reaching an element with no successors
        // means the method ends here.
        while (true) {
          IControlFlowElement[] elements = lastCfgElement.getPossibleNextFlowElements();
          if (elements.length == 1 && elements[0] instanceof IScopeEnd) {
            lastCfgElement = elements[0];
          }
          else if (elements.length == 0) {
            return false;
          }
          else {
            break;
          }
        }
      }
      // Reports the loss only when UTracked.containsOnly holds for the region and the default set.
      // When fields store resources, the container set must also be empty, since a holder object
      // still keeps the resource.
      if (UTracked.containsOnly( region, ruleState.getDefaultTrackedSet() )) {
        if (!_fieldsStoreResources ||
            getContainerClassesTrackedSet( ruleState ).isEmpty()) {
          onResourceLost( region );
          return true;
        }
      }
      return false;
    }

    /**
     * Hook for subclasses. By default it records the violation with the current error message
     * pattern.
     */
    protected void onResourceLost( Region lastReference ) {
      violate( lastReference, ResourceLeaksRuleEnforcer.this, getErrorMessagePattern() );
    }

  }

  /**
   * Detector for ordinary resources. It recognises closes at method entry and answers status
   * queries at method exit.
   */
  protected class ResourceLeaksDetector extends AbstractResourceLeaksDetector {
    protected ResourceLeaksDetector( RuleState state ) {
      super( state );
    }

    @Override
    public final void postSimulation( IPathElement pathElement ) {
      super.postSimulation( pathElement );
      if (pathElement instanceof MethodExit) {
        MethodExit exit = (MethodExit)pathElement;
        IMethodCall call = exit.getMethodCall();
        ResourceLeaksRuleState state = (ResourceLeaksRuleState)getState();
        ResourceMethodDescriptor descriptor = _resourceStatusModeler.getAssociatedObject( call,
            exit.getTargetMethod(), state.getSimulationState() );
        if (descriptor != null && sameApi( descriptor)) {
          processResourceStatus( exit, descriptor );
        }
      }
    }

    @Override
    protected boolean checkResourceClosed( IPathElement pathElement, TrackedSet resourceSet ) {
      TrackedSet heapTrackedSet = getHeapTrackedSet( getState() );
      if (super.checkResourceClosed( pathElement, heapTrackedSet )) {
        heapTrackedSet.clear();
        return true;
      }
      return super.checkResourceClosed( pathElement, resourceSet );
    }

    @Override
    protected Collection<Region> getClosableVariables( IPathElement pathElement ) {
      if (!(pathElement instanceof MethodEntering)) {
        return Collections.emptyList();
      }
      MethodEntering enter = (MethodEntering)pathElement;
      ResourceLeaksRuleState state = (ResourceLeaksRuleState)getState();
      SimulationState simulationState = state.getSimulationState();
      IMethodCall methodCall = enter.getMethodCall();
      MultiAspectModelDescriptor methodDescriptor = _closeResourceMatcher.getAssociatedObject(
          methodCall, enter.getTargetMethod(), simulationState );
      if (methodDescriptor == null) {
        return Collections.emptyList();
      }
      ResourceMethodDescriptor desc =
          getCloseDescriptor( methodCall, methodDescriptor );
      if (desc == null) {
        return Collections.emptyList();
      }
      Collection<Region> regions = UResourceLeaks.RESOURCES_TRAVERSER.getAffectedRegions( methodCall,
          desc, state.getSimulationContext() );
      if (desc.isCustom()) {
        Collection<Region> regionsWithTargetObjects = new LinkedHashSet<Region>( regions );
        for (Region region : regions) {
          addReferringRegionsRecurrently( regionsWithTargetObjects, region, simulationState );
        }
        regions = regionsWithTargetObjects;
      }
      return regions;
    }

    /**
     * The recursion goes on only while addAll adds new regions, so cycles in the reference graph
     * end because the result set stops growing.
     */
    private void addReferringRegionsRecurrently( Collection<Region> result, Region region, SimulationState simulationState ) {
      Collection<Region> referringRegions = USimulationStateReading.getReferringRegions( simulationState, region );
      if (result.addAll( referringRegions )) {
        for (Region referringRegion : referringRegions) {
          addReferringRegionsRecurrently( result, referringRegion, simulationState );
        }
      }
    }

    /**
     * A close whose heap argument region is not in the heap set belongs to another heap, and null
     * is returned. Without a heap argument the close-resource descriptor is always used.
     */
    private ResourceMethodDescriptor getCloseDescriptor( IMethodCall methodCall, MultiAspectModelDescriptor methodDescriptor ) {
      RuleState state = getState();
      Region heapRegion = getHeapRegion( methodCall, methodDescriptor, state );
      if (heapRegion != null) {
        TrackedSet heapTrackedSet = getHeapTrackedSet( state );
        if (!heapTrackedSet.contains( heapRegion )) {
          return null;
        }
      }
      return (ResourceMethodDescriptor)methodDescriptor.getMethodDescriptor( ModelAspectId.CLOSE_RESOURCE_MODEL );
    }

    /**
     * Only acts when the call result is assigned and its single affected resource is tracked. More
     * than one affected region is rejected with IllegalArgumentException, and none means nothing
     * to do.
     */
    private void processResourceStatus( MethodExit exit, ModelMethodDescriptor methodDescriptor ) {
      ILValue returnedVariable = exit.getDefinedVariable();
      if (returnedVariable == null) {
        return;
      }
      IMethodCall methodCall = exit.getMethodCall();
      RuleState state = getState();
      Collection<Region> affectedReferences = UResourceLeaks.RESOURCES_TRAVERSER.getAffectedRegions( methodCall,
          methodDescriptor, state.getSimulationContext() );
      if (affectedReferences.size() > 1) {
        throw new IllegalArgumentException( "More than one resource for status method" );
      }
      if (affectedReferences.isEmpty()) {
        return;
      }
      TrackedSet defaultTrackedSet = state.getDefaultTrackedSet();
      if (defaultTrackedSet.contains( affectedReferences.iterator().next() )) {
        SimulationState simulationState = state.getSimulationState();
        Region returnedVariableRegion = USimulationState.getRegionNoListening(
            state.getSimulationContext(), returnedVariable );
        simulationState.setValue( returnedVariableRegion, getStatusConstant( methodDescriptor ) );
      }
    }

    /**
     * A check descriptor supplies its own value for an open resource. Otherwise the result is true
     * for is-opened and false for other aspects such as is-closed, since the tracked resource is
     * open.
     */
    private Constant getStatusConstant( ModelMethodDescriptor methodDescriptor ) {
      if (ModelAspectId.CHECK_RESOURCE_MODEL.equals( methodDescriptor.getModelAspectId() )) {
        ResourceMethodDescriptor desc = (ResourceMethodDescriptor)methodDescriptor;
        return UConstant.get( desc.getReturnedValueWhenResourceIsOpen(), getState().getLanguageDialect() );
      }
      return UConstant.get( ModelAspectId.ISOPENED_RESOURCE_MODEL.equals(
          methodDescriptor.getModelAspectId() ), getState().getLanguageDialect() );
    }

  }

  /**
   * Detector for allocated memory. Explicit deallocation closes tracking, and removing a block
   * that a tracked region points to ends the path.
   */
  private final class MemoryLeaksDetector extends AbstractResourceLeaksDetector {
    MemoryLeaksDetector( RuleState state ) {
      super( state );
    }

    @Override
    public void regionRemoval( Region region ) {
      if (!hasViolation()) {
        RuleState ruleState = getState();
        TrackedSet defaultTrackedSet = ruleState.getDefaultTrackedSet();
        for (Region trackedRegion : defaultTrackedSet) {
          if (region.equals( USimulationStateReading.getReferenceTarget( getState().getSimulationState(), trackedRegion ) )) {
            getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
            return;
          }
        }
      }
      super.regionRemoval( region );
    }

    @Override
    protected Collection<Region> getClosableVariables( IPathElement pathElement ) {
      // A deallocation closes only when its array flag equals the state's array flag. The closed
      // region is the one the deallocated pointer's region refers to.
      if (pathElement instanceof IDeallocation) {
        IDeallocation deallocation = (IDeallocation)pathElement;
        ResourceLeaksRuleState state = (ResourceLeaksRuleState)getState();
        // flag 8 marks an array deallocation
        if( UControlFlowElement.checkFlag( deallocation, UCfeFlags.DEALLOCATION_ARRAY ) == state.isArray() ) {
          ITyped object = deallocation.getDeallocatedObject();
          if( object instanceof ILValue ) {
            Region region = getRegion( (ILValue)object );
            if( region != null ) {
              return Collections.singleton( USimulationStateReading.getReferenceTarget( state.getSimulationState(), region ) );
            }
          }
        }
      }
      return Collections.emptyList();
    }

    @Override
    public void deallocation( Region region ) {
      TrackedSet trackedSet = getState().getDefaultTrackedSet();
      if (trackedSet.contains( region )) {
        closeResource();
      }
    }
  }

  /**
   * Two null descriptors count as the same API, and exactly one null counts as different.
   * Otherwise the enforcer's descriptor decides.
   */
  private boolean sameApi( ResourceMethodDescriptor descriptor) {
    if ( _descriptor != null ){
      if (descriptor != null){
        return _descriptor.sameApi( descriptor );
      } else{
        return false;
      }
    } else {
      if (descriptor != null){
        return false;
      } else {
        return true;
      }
    }
  }

  private String getTrackedVariablesMessage() {
    if (_descriptor != null) {
      return _descriptor.getTrackedVariablesMessage();
    }
    return null;
  }

  /**
   * The descriptor's own pattern comes first. Otherwise the API note is put in front of the rule's
   * first pattern, separated by a colon and space. Without a descriptor the first pattern is used
   * unchanged.
   */
  private String getErrorMessagePattern() {
    if (_descriptor != null) {
      String msg = _descriptor.getErrorMessagePattern();
      if (msg != null) {
        return msg;
      }
      if (_descriptor.getApiNote() != null) {
        return _descriptor.getApiNote() + ": " + getDescriptor().getErrorMessagePatterns()[0];
      }
    }
    return getDescriptor().getErrorMessagePatterns()[0];
  }

  /**
   * The enforcer-wide descriptor decides when one is set. Otherwise the rule parameters decide.
   */
  private boolean dontReportLeakAtApplicationTermination() {
    if (_descriptor != null) {
      return _descriptor.dontReportLeakAtApplicationTermination();
    }
    return _parameters.dontReportAtApplicationTermination();
  }

  private IMethodCallMatcher<ModelMethodDescriptor> customizeStoreMatcher(
      IMethodCallMatcher<ModelMethodDescriptor> storeMatcher ) {
    return new AbstractMethodCallMatcher(  storeMatcher ){

      @Override
      public ModelMethodDescriptor getAssociatedObject( IMethodCall methodCall, IModelMethod targetMethod,
          SimulationState simulationState ) {
        ModelMethodDescriptor descriptor =
            super.getAssociatedObject( methodCall, targetMethod, simulationState );
        if (descriptor != null) {
          return descriptor;
        }
        MultiAspectModelDescriptor multiAspectModelDescriptor = _compositeResourceMatcher.getAssociatedObject( methodCall, targetMethod, simulationState );
        if (multiAspectModelDescriptor != null){
          return _EMPTY_METHOD_DESCRIPTOR;
        }
        if ( _closeResourceMatcher != null && _closeResourceMatcher.getAssociatedObject( methodCall, targetMethod, simulationState) != null){
          return _EMPTY_METHOD_DESCRIPTOR;
        }
        return null;
      }
      
    };
  }
  
  /**
   * The regex is tried on the target method's name only when the wrapped matcher returns null. A
   * model match always takes precedence.
   */
  private IMethodCallMatcher<ModelMethodDescriptor> getPatternNameMatcher( IMethodCallMatcher<ModelMethodDescriptor> storeMatcher,
      String patternText ) {
    final ISimpleMatcher<ModelMethodDescriptor> simpleMatcher =
        UModelMatching.createSimpleMatcher( "regex:"+patternText, (_ANY_METHOD_DESCRIPTOR));
    return new AbstractMethodCallMatcher(storeMatcher){

      @Override
      public ModelMethodDescriptor getAssociatedObject( IMethodCall methodCall, IModelMethod targetMethod,
          SimulationState simulationState ) {
        ModelMethodDescriptor superMatch = super.getAssociatedObject( methodCall, targetMethod, simulationState );
        if (superMatch == null) {
          return simpleMatcher.getAssociatedObject( targetMethod.getName() );
        }
        return superMatch;
      }

    };
  }

  /*
   * Tracks whether regions assigned to fields are reachable from outside of the analyzed method.
   */
  private final class GlobalVariableAccessibilityValidator {
    /**
     * Counts the references added on original regions. processDefinedVariable lowers the count
     * when the field holding such a reference is overwritten.
     */
    private final HashMap<Value, Integer> _referencesCounts = new HashMap<Value, Integer>();
    /**
     * Target-object region of the bottom call frame, captured at the parameter scope of the path's
     * first element. Chains that reach it count as reachable from outside.
     */
    private Region _globalTopTargetRegion;
    private final RuleState _state;
    /**
     * Values of scalar parameters and of scalar fields of structure parameters. From its second
     * step onwards, isFoundReachableFromOutside compares chain values against this set.
     */
    private final HashSet<Value> _valuesReferencedFromOutside = new HashSet<>();
    private final HashSet<Region> _regionsReferencedFromOutside = new HashSet<>();
    /**
     * Every field access defined so far. A later chain that passes through one of them is treated
     * as unreachable from outside.
     */
    private final HashSet<FieldAccess> _overwrittenValues = new HashSet<>();
    /**
     * Filled during process and consumed by addReferencesInPostSimulation. A non-null list means
     * references must be added after the current element.
     */
    private ArrayList<Region> _regionsToAddToFakes = null;
    private Region _originalRegion = null;

    public GlobalVariableAccessibilityValidator( RuleState ruleState ) {
      _state = ruleState;
    }

    public GlobalVariableAccessibilityValidator getClone( ResourceLeaksRuleState state ) {
      GlobalVariableAccessibilityValidator clone = new GlobalVariableAccessibilityValidator( state );
      clone._globalTopTargetRegion = _globalTopTargetRegion;
      clone._valuesReferencedFromOutside.addAll( _valuesReferencedFromOutside );
      clone._regionsReferencedFromOutside.addAll( _regionsReferencedFromOutside );
      return clone;
    }

    public RuleState getState() {
      return _state;
    }

    public void process( IPathElement element ) {
      // Scope starts register outside-reachable parameters. Definitions are examined for field
      // writes, except method-entering elements.
      ISimulationContext context = getState().getSimulationContext();

      IControlFlowElement cfgElement = element.getCfgElement();
      if ( cfgElement instanceof IScopeStart){
        processScopeStart( context, (IScopeStart) cfgElement );
      }
      if ( cfgElement instanceof IDefinitionCfe && !(element instanceof MethodEntering)) {

        ILValue[] valArray = ((IDefinitionCfe)cfgElement).getDefinedVariables();
        for( int i = 0; i < valArray.length; ++i ) {
          ILValue val = valArray[i];
          processDefinedVariable( context, val );
        }
      }
    }

    private void processScopeStart( ISimulationContext context, IScopeStart scopeStart ) {
      // Acts only while the flow path has a single element, so only the first method's parameters
      // are registered.
      int size = context.getCurrentElement().getFlowPath().getSize();
      if ( size == 1){
        VariableVisibilityScope scope = scopeStart.getScope();
        if (scope instanceof MethodParameterScope) {
          IParameter[] parameters = ((MethodParameterScope)scope).getParameters();
          Environment environment = context.getSimulationState().getEnvironment();
          ArrayList<IMethodVariables> varsStack = environment.getCallsStackVariables();
          _globalTopTargetRegion = varsStack.get( 0 ).getTargetObjectRegion();
          for ( int i = 0 ; i < parameters.length; i++){
            Region region = environment.peekCallStackVariables().getRegion( parameters[ i ] );
            if ( region instanceof  ScalarRegion){
              copyRegionValueToFakeRegion( context, (ScalarRegion)region );
            }
            if ( region instanceof StructureRegion){
              createReferencesForFields( context, (StructureRegion)region );
            }
          }
        }
      }
    }

    private void createReferencesForFields( ISimulationContext context, StructureRegion regionToProcess ) {
      for( Region subRegion: regionToProcess.getSubRegions()){
        if ( subRegion instanceof ScalarRegion){
          copyRegionValueToFakeRegion( context, (ScalarRegion)subRegion);
        }
      }
    }

    /**
     * Last (or first) element is assumed to be a tracked field and this method collects all regions from Access object, including the last field.
     * If at some point one of the regions if equal to a global top-level region, a fake region is created later on during postSimulation.
     * <p/>
     * Another edge case is when field is overwritten, hence trail like a.b.c is not reachable from outside.
     */
    private boolean isFoundReachableFromOutside( ISimulationContext context, ILValue val,
                                                 ArrayList<Region> regionsToAddToFakes ) {
      boolean isFoundReachableFromOutside = false;
      int iteration = 0;
      while (!isFoundReachableFromOutside)
      {
        Region region = USimulationState.getRegion( context, val );
        Value value = context.getSimulationState().getValue( region );
        if ( iteration > 0){
          isFoundReachableFromOutside |= isValueReferencedFromOutside( context, value );
        }
        if ( _globalTopTargetRegion != null ){
          if ( _globalTopTargetRegion.equals( region ) ){
            isFoundReachableFromOutside = true;
          }
        }
        // For this, the caller frames are checked from the innermost down to index one. The walk
        // goes on while the caller's target object contains this region as a sub-region, and it
        // stops as reachable at the top target region.
        if ( val instanceof ThisReference){
          Region regionToProcess = region;
          ArrayList<IMethodVariables> varsStack = context.getSimulationState().getEnvironment().getCallsStackVariables();
          for (int i = varsStack.size()-1; i > 0; i--){
            IMethodVariables nextVariables = varsStack.get( i );
            Region targetObjectRegion = nextVariables.getTargetObjectRegion();
            if ( targetObjectRegion != null && !targetObjectRegion.equals( regionToProcess ) ){
              Region regionWithValue = targetObjectRegion;
              if (targetObjectRegion instanceof ScalarRegion){
                regionWithValue = context.getSimulationState().getReferenceTarget( USimulationState.getRegionValue( context, targetObjectRegion ));
              }
              if (regionWithValue instanceof StructureRegion){
                boolean processNext = ((StructureRegion)regionWithValue).getSubRegions().contains( regionToProcess );
                if  ( !processNext){
                  break;
                }
                regionsToAddToFakes.add( regionWithValue );
              }
              if ( _globalTopTargetRegion != null ){
                if ( _globalTopTargetRegion.equals( targetObjectRegion ) ){
                  isFoundReachableFromOutside = true;
                  break;
                }
              }
            }
          }
        }
        if ( val instanceof FieldAccess){
          FieldAccess access = (FieldAccess)val;
          ILValue parent = access.getParent();
          if ( parent instanceof  PointerDeref){
            // Dereferencing is skipped so the pointer itself is the next step. A parent already
            // overwritten ends the walk as unreachable.
            parent = ((PointerDeref)parent).getPointer();
          }
          // a field overwritten by re-assignment is not reachable from outside, e.g. this.field = param;
          val = parent;
          if ( _overwrittenValues.contains( val ) ){
            isFoundReachableFromOutside = false;
            break;
          }
        } else{
          break;
        }

        if ( iteration > 0){
          regionsToAddToFakes.add( region );
        }

        iteration++;
      }
      return isFoundReachableFromOutside;
    }

    /**
     * Presumes that field tracking depth is one. create a temporary reference for a copy and add to parent.
     */
    private void processDefinedVariable( ISimulationContext context, ILValue val ) {
      if (! (val instanceof FieldAccess)){
        return;
      }
      Region definedRegion = USimulationState.getRegion( context, val );
      Value reference = context.getSimulationState().getReference( definedRegion );
      _overwrittenValues.add( (FieldAccess)val );

      // The count is read before the decrement. For example, a count of 1 gives refCount 1, the
      // old reference is removed, and the empty list is queued later.
      int refCount = getReferenceCount( reference );
      if (decreaseRefCount( reference )) {
        context.getSimulationState().removeReference( reference );
      }

      ISimpleExpression[] values = val.getValues();
      if ( values.length != 1 ){
        return;
      }

      ArrayList<Region> regionsToAddRefs = new ArrayList<>();
      boolean isFoundReachable = isFoundReachableFromOutside( context, val, regionsToAddRefs );
      _originalRegion = definedRegion;
      if (isFoundReachable) {
        _regionsToAddToFakes = regionsToAddRefs;
      } else if ( refCount > 0 ){
        _regionsToAddToFakes = new ArrayList<Region>();
      }
    }

    /**
     * References are created on the queued scalar regions and on the defined field region, but
     * only the latter are counted. Clearing both fields afterwards keeps the next element from
     * repeating the work.
     */
    public void addReferencesInPostSimulation() {
      ISimulationContext context = getState().getSimulationContext();
      if ( _regionsToAddToFakes != null){
        for( Region region: _regionsToAddToFakes ) {
          if ( region instanceof ScalarRegion ){
            context.getSimulationState().createReference( region );
          }
        }
        if ( _originalRegion != null ){
          Value reference = context.getSimulationState().createReference( _originalRegion );
          increaseRefCount( reference );
        }
        _regionsToAddToFakes = null;
        _originalRegion = null;
      }
    }

    private void increaseRefCount( Value value ) {
      if ( value == null){
        return;
      }
      Integer integer = _referencesCounts.get( value );
      if (integer == null){
        _referencesCounts.put( value, new Integer( 1 ));
      } else {
        _referencesCounts.put( value, new Integer( integer.intValue()+1 ));
      }
    }

    private int getReferenceCount( Value value ) {
      Integer count = _referencesCounts.get( value );
      if (count == null){
        return 0;
      }
      return count;
    }

    /**
     * Returns true when the count would drop to zero or below, and stores only counts that stay
     * positive. A value that was never counted returns false.
     */
    private boolean decreaseRefCount( Value value ) {
      if ( value == null){
        return false;
      }
      Integer intValue = _referencesCounts.get( value );
      if (intValue != null){
        int value1 = intValue.intValue()-1;
        if ( value1 <= 0 ){
          return true;
        }
        _referencesCounts.put( value, new Integer( value1 )  );
      }
      return false;
    }

    /**
     * Records the region and its value as referenced from outside; always returns true.
     */
    private boolean copyRegionValueToFakeRegion( ISimulationContext context, ScalarRegion region ) {
      _regionsReferencedFromOutside.add( region );
      // The value read here is what isValueReferencedFromOutside later compares with the values
      // along a field chain.
      Value regionValue = USimulationState.getRegionValue( context, region );
      _valuesReferencedFromOutside.add( regionValue );
      return true;
    }

    private boolean isValueReferencedFromOutside( ISimulationContext context, Value reference ) {
      return _valuesReferencedFromOutside.contains( reference );
    }
  }

  /**
   * Wraps the open matcher with validator bookkeeping. After an element, the base open handling
   * runs first, then the pending references are added, then field stores are recorded.
   */
  private class OpenGenericResourceMethodMatcher extends OpenResourceMethodMatcher {

    OpenGenericResourceMethodMatcher( RuleState ruleState,
        IMethodCallMatcher<MultiAspectModelDescriptor> openResourceMatcher ) {
      super( ruleState, openResourceMatcher );
    }

    @Override
    public boolean preSimulation( IPathElement pathElement ) {
      RuleState state = (this.getState());
      (((ResourceLeaksRuleState)state)).testFieldsReachabilityIfNecessary( pathElement );
      return super.preSimulation( pathElement );
    }

    @Override
    public void postSimulation( IPathElement pathElement ) {
      super.postSimulation( pathElement );
      RuleState state = (this.getState());
      (((ResourceLeaksRuleState)state)).postSimulateFieldsReachabilityTest();
      if (_fieldsStoreResources && pathElement instanceof ISingleDefinition) {
        processFieldStoringResource( (ISingleDefinition)pathElement, getState(), getSimulationContext() );
      }
    }

    @Override
    protected void onResourceOpened( IMethodCall methodCall, MultiAspectModelDescriptor descriptor, RuleState ruleState ) {
      if(methodCall.getTargetMethod().getName().endsWith( "new[]" )){
        ((ResourceLeaksRuleState)ruleState).setArray( true );
      }
      Region heapRegion = getHeapRegion( methodCall, descriptor, ruleState );
      if (heapRegion != null) {
        getHeapTrackedSet( ruleState ).add( heapRegion );
      }
      if (_fieldsStoreResources) {
        processFieldStoringResource( methodCall, getState(), getSimulationContext() );
      }
    }
  }

  /**
   * Static constants are initialised with the class, before any constructor runs, so the
   * constructors can use them even though they appear further down.
   */
  private static final ModelMethodDescriptor _EMPTY_METHOD_DESCRIPTOR =
      ModelMethodDescriptor.createEmptyModelMethodDescriptor(
          ModelAspectId.STORE_RESOURCE_MODEL );
  private static final ModelMethodDescriptor _ANY_METHOD_DESCRIPTOR =
      ModelMethodDescriptor.createAnyModelMethodDescriptor(
          ModelAspectId.STORE_RESOURCE_MODEL );

  /**
   * The cause and point messages come from the violating path's state, as set by
   * setResourceOpenDescriptor. The tracked-variables message comes from the enforcer-wide
   * descriptor.
   */
  protected class ResourceLeaksPresentationProvider extends
      AllReferencesSimulationPresentationProvider {
        ResourceLeaksPresentationProvider( IViolation violation ) {
      super( violation );
    }

    @Override
    public final String getCauseMessage( IViolation violation ) {
      return getRuleState( violation ).getCauseMessage();
    }

    @Override
    public final String getPointMessage( IViolation violation ) {
      return getRuleState( violation ).getViolationPointMessage();
    }

    private ResourceLeaksRuleState getRuleState( IViolation violation ) {
      return (ResourceLeaksRuleState)violation.getPath().getFlowPath().getState();
    }

    @Override
    public final String getTrackedVariablesMessage( IViolation violation ) {
      return ResourceLeaksRuleEnforcer.this.getTrackedVariablesMessage();
    }

  }
}
