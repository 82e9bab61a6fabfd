/*
 * Detects uses of a resource after it has been freed or closed, as a forward rule built on
 * IncorrectUsageRuleEnforcer. The constructor picks a deallocation matcher, builds the lvalue
 * traverser from guides chosen by the parameters, and sets two ignore flags. The deallocation
 * matcher decides which path elements can be suspicious points and creates a suspicious-point
 * matcher that fills the rule state's default tracked set with freed regions and, under the "apis"
 * key, the API names of the deallocating call. FreedResourceUsageDetector then takes each region
 * the base detector flags and drops the cases this rule treats as harmless.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.URegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.leaks.MemoryDeallocationMatcher;
import com.ellelia.xtest.flowanalysis.rules.leaks.ResourceParameters;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.NonNullRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.MultiAspectModelDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * getResourceDeallocationMatcher is called from the constructor before this class's own fields are
 * assigned, so an override must not rely on subclass fields being initialised.
 */
public class FreedResourceUseRuleEnforcer extends IncorrectUsageRuleEnforcer {

  /** Rule parameters controlling which comparisons of freed resources are reported. */
  public interface IParameters {
    /**
     * Returns true if rule processes expression when freed resource is compared with zero value.
     * Examples: logical AND, logical OR, conditional statement.
     * 
     * @return true if rule processes expression when freed resource is compared with zero value
     */
    boolean isReportComparingWithZeroEnabled();

    /**
     * Returns true if rule processes expression when freed resource is compared with another pointer
     * value.
     * 
     * @return true if rule processing expression when freed resource is compared with another
     *         pointer value is enabled
     */
    boolean isReportComparingWithPointerEnabled();
  }

  /**
   * Each setting left disabled becomes a true ignore flag; when resParams does not implement this
   * interface, both ignore flags are false and such uses stay reported.
   */
  public interface IManagedResourceParameters {
    boolean isReportSelfReferenceUsageEnabled();

    boolean isReportDuplicatedFreeingEnabled();
  }

  /**
   * When true, uses through a ThisReference, or of a region whose target is the current call's
   * target object, are not reported.
   */
  private final boolean _ignoreSelfReference;
  /**
   * When true, a freed region passed again to a free function at a method entering is not
   * reported.
   */
  private final boolean _ignoreDuplicatedFreeing;

  protected boolean isSelfReferenceIgnored() {
    return _ignoreSelfReference;
  }

  protected boolean isDuplicatedFreeingIgnored() {
    return _ignoreDuplicatedFreeing;
  }

  private final IRuleDescriptor _descriptor;
  private final ILValueTraverser _lValueTraverser;
  /**
   * Strategy that owns the managed or unmanaged behaviour: free-function matching,
   * suspicious-point creation and the default value used by the zero-comparison guide.
   */
  private final IResourceDeallocationMatcher _resDeallocationMatcher;
  /**
   * Matches calls modeled as safe to make on a freed resource; a match suppresses the report only
   * when the model's API matches the freed resource's recorded APIs.
   */
  private final IMethodCallMatcher<ResourceMethodDescriptor> _safeMethodMatcher;

  protected FreedResourceUseRuleEnforcer( ParameterizableMap params,
                                          IRuleDescriptor descriptor,
                                          ResourceParameters resParams,
                                          IModelersBuilder modelBuilder,
                                          LValueTraverser.ILValueTraverserGuide[] extraTraversGuides ) {
    super( params, IMethodCallMatcher.FALSE_MATCHER );
    // Must be assigned before the guides are built, because getIgnoreComparingWithZeroValueGuide
    // reads this matcher's default values factory.
    _resDeallocationMatcher = getResourceDeallocationMatcher( resParams, modelBuilder );
    _safeMethodMatcher = new MethodCallMatcher<>( modelBuilder.getModeler( ModelAspectId.SAFE_METHOD_RESOURCE_MODEL ) );

    // Guides are combined in insertion order: caller-supplied extras first, then the guide that is
    // always added, then the optional comparison-ignoring guides.
    Collection<LValueTraverser.ILValueTraverserGuide> guides = new ArrayList<>();
    if( extraTraversGuides != null )
      guides.addAll( Arrays.asList( extraTraversGuides ) );

    guides.add( NoDefaultInitLValueTraverserGuide.INSTANCE );
    // Only parameters implementing IParameters can switch comparison reporting off; otherwise no
    // comparison guide is added.
    if( resParams instanceof IParameters ) {
      IParameters parameters = (IParameters)resParams;
      if( !parameters.isReportComparingWithZeroEnabled() ) {
        LValueTraverser.ILValueTraverserGuide lValueTraverseGuide = getIgnoreComparingWithZeroValueGuide();
        // A subclass override may return null, which adds no guide for that setting.
        if( lValueTraverseGuide != null )
          guides.add( lValueTraverseGuide );
      }
      if( !parameters.isReportComparingWithPointerEnabled() ) {
        LValueTraverser.ILValueTraverserGuide lValueTraverseGuide = getIgnoreComparingWithPointerGuide();
        if( lValueTraverseGuide != null )
          guides.add( lValueTraverseGuide );
      }
    }

    if( resParams instanceof IManagedResourceParameters ) {
      IManagedResourceParameters parameters = (IManagedResourceParameters)resParams;
      // The parameters say what to report, so each value is inverted into an ignore flag.
      _ignoreSelfReference = !parameters.isReportSelfReferenceUsageEnabled();
      _ignoreDuplicatedFreeing = !parameters.isReportDuplicatedFreeingEnabled();
    }
    else {
      _ignoreSelfReference = false;
      _ignoreDuplicatedFreeing = false;
    }

    _descriptor = descriptor;
    // The array is sized to the collection exactly, so the composite guide receives every guide in
    // order and no null slots.
    _lValueTraverser = new LValueTraverser( new CompositeLValueTraverserGuide( guides.toArray( new LValueTraverser.ILValueTraverserGuide[guides.size()] ) ) );
  }

  /**
   * Convenience constructor with no extra traverser guides.
   */
  public FreedResourceUseRuleEnforcer( ParameterizableMap params,
                                       IRuleDescriptor descriptor,
                                       ResourceParameters resParams,
                                       IModelersBuilder modelBuilder ) {
    this( params, descriptor, resParams, modelBuilder, null );
  }

  @Override
  public IRuleDescriptor getDescriptor() {
    return _descriptor;
  }

  /**
   * Overridable hook that defaults to the managed (close-method) model and ignores resParams; a
   * subclass can return an UnmanagedDeallocationMatcher instead.
   */
  protected IResourceDeallocationMatcher getResourceDeallocationMatcher( ResourceParameters resParams,
                                                                         IModelersBuilder modelBuilder ) {
    return new ManagedDeallocationMatcher( modelBuilder );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
    return _resDeallocationMatcher.createSuspiciousPointMatcher( state );
  }

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    return _resDeallocationMatcher.canBeSuspiciousPoint( element );
  }

  /**
   * The guide compares against the matcher's default value: a null reference in the managed model,
   * a typed zero in the unmanaged one.
   */
  protected LValueTraverser.ILValueTraverserGuide getIgnoreComparingWithZeroValueGuide() {
    return new IgnoreComparingWithDefaultValue( _resDeallocationMatcher.getDefaultValuesFactory() );
  }

  protected LValueTraverser.ILValueTraverserGuide getIgnoreComparingWithPointerGuide() {
    // Treats an equality as a pointer comparison only when both sides are lvalues of reference
    // types, or both are array, pointer or by-ref types; a checked value that is not an ILValue
    // gives false.
    return new IgnoreComparingWithLValueTraverserGuide() {

      @Override
      protected boolean shouldVisitOnlyRhsParentLValuesOfEquality( ILValue lValue,
                                                                   ISimpleExpression checkedValue ) {
        if( checkedValue instanceof ILValue ) {
          return lValue.getType().isReference() && ((ILValue)checkedValue).getType().isReference() ||
                 UModelGeneralType.isArrayOrPointerOrByRef( lValue.getType() ) &&
                     UModelGeneralType.isArrayOrPointerOrByRef( ((ILValue)checkedValue).getType() );
        }
        return false;
      }

    };
  }

  @Override
  protected ILValueTraverser getLValueTraverser() {
    return _lValueTraverser;
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new FreedResourceUsageDetector( state, this );
  }

  /**
   * Array types are turned into a pointer to their component type before the zero is built, so an
   * array of int yields a zero of int-pointer type.
   */
  private static final IDefaultValuesFactory _UNMANAGED_DEFAULT_VALUES_FACTORY = new IDefaultValuesFactory() {
    @Override
    public Value getDefaultValue( IModelGeneralType type ) {
      if( type.isArray() ) {
        type = type.getComponentType().getPointerType();
      }
      return UConstant.getZero( type );
    }
  };

  /**
   * Every type, whatever it is, gets the null reference as its default value.
   */
  private static final IDefaultValuesFactory _MANAGED_DEFAULT_VALUES_FACTORY = new IDefaultValuesFactory() {
    @Override
    public Value getDefaultValue( IModelGeneralType type ) {
      return NullReference.INSTANCE;
    }
  };

  /**
   * Strategy that separates the managed model (resources released by closing methods) from the
   * unmanaged memory model.
   */
  protected interface IResourceDeallocationMatcher {

    IMethodCallMatcher getFreeFunctionMatcher();

    SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state );

    boolean canBeSuspiciousPoint( IPathElement element );

    IDefaultValuesFactory getDefaultValuesFactory();
  }

  /**
   * Suspicious points are method enterings, plus deallocation elements when memory resource
   * processing is enabled; with null resParams that processing is off.
   */
  protected class UnmanagedDeallocationMatcher implements IResourceDeallocationMatcher {
    private final MemoryDeallocationMatcher _deallocationMatcher;
    private final boolean _processCppMemoryLeaks;

    public UnmanagedDeallocationMatcher( ResourceParameters resParams,
                                         IModelersBuilder modelBuilder ) {
      _processCppMemoryLeaks = resParams != null ? resParams.shouldProcessMemoryResource() : false;
      _deallocationMatcher = new MemoryDeallocationMatcher( modelBuilder,
                                                            NonNullRegionMatcher.INSTANCE_WITH_PRIMITIVE_TYPES_INCLUDED,
                                                            _processCppMemoryLeaks );
    }

    public IMethodCallMatcher getFreeFunctionMatcher() {
      return _deallocationMatcher.getFreeFunctionMatcher();
    }

    public SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
      return new UnmanagedDeallocationSPMatcher( state, _deallocationMatcher );
    }

    public boolean canBeSuspiciousPoint( IPathElement pathElement ) {
      return pathElement instanceof MethodEntering || (_processCppMemoryLeaks && (pathElement instanceof IDeallocation));
    }

    public IDefaultValuesFactory getDefaultValuesFactory() {
      return _UNMANAGED_DEFAULT_VALUES_FACTORY;
    }
  }

  /**
   * Free functions are those in the close-resource model, and only method exits can be suspicious
   * points.
   */
  protected class ManagedDeallocationMatcher implements IResourceDeallocationMatcher {
    private final IMethodCallMatcher<IMethodDescriptor> _closingMatcher;

    public ManagedDeallocationMatcher( IModelersBuilder modelBuilder ) {
      _closingMatcher = new MethodCallMatcher<>( modelBuilder.getModeler( ModelAspectId.CLOSE_RESOURCE_MODEL ) );
    }

    public IMethodCallMatcher getFreeFunctionMatcher() {
      return _closingMatcher;
    }

    public SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
      return new ManagedDeallocationSPMatcher( state );
    }

    public boolean canBeSuspiciousPoint( IPathElement pathElement ) {
      return pathElement instanceof MethodExit;
    }

    public IDefaultValuesFactory getDefaultValuesFactory() {
      return _MANAGED_DEFAULT_VALUES_FACTORY;
    }
  }

  /**
   * Key in the default tracked set under which the APIs of the deallocating call are stored and
   * later read by the detector.
   */
  private final static String _APIS = "apis";

  /**
   * Seeds the tracked set from the deallocation at the suspicious point and keeps the
   * close-resource descriptor for the qualifier it creates.
   */
  private class UnmanagedDeallocationSPMatcher extends SuspiciousMethodMatcher {

    /**
     * Stays null unless the deallocating call's close-resource descriptor is a
     * ResourceMethodDescriptor.
     */
    private ResourceMethodDescriptor _methodDescriptor = null;
    private final MemoryDeallocationMatcher _deallocationMatcher;

    protected UnmanagedDeallocationSPMatcher( RuleState ruleState,
                                              MemoryDeallocationMatcher deallocationMatcher ) {
      super( ruleState );
      _deallocationMatcher = deallocationMatcher;
    }

    /**
     * Collects the regions of the values the element deallocates; only when a model descriptor was
     * found and at least one region was collected are the descriptor and its APIs recorded. The
     * regions themselves are always added to the tracked set, and the base initialisation runs
     * last so it sees them.
     */
    @Override
    public final void preInitialization( IPathElement element ) {
      ExpressionValueRegionsCollector visitor = new ExpressionValueRegionsCollector();
      MultiAspectModelDescriptor descriptor = _deallocationMatcher.visitDeallocatedValues( visitor,
                                                                                          element,
                                                                                          getState() );
      Collection<Region> visitedRegions = visitor.getVisitedRegions();
      if( descriptor != null && !visitedRegions.isEmpty() ) {
        IMethodDescriptor methodDescriptor = descriptor.getMethodDescriptor( ModelAspectId.CLOSE_RESOURCE_MODEL );
        if( methodDescriptor instanceof ResourceMethodDescriptor ) {
          _methodDescriptor = (ResourceMethodDescriptor)methodDescriptor;
          Collection<String> apis = _methodDescriptor.getApis();
          getState().getDefaultTrackedSet().addValue( _APIS, apis );
        }
      }
      getState().getDefaultTrackedSet().addAll( visitedRegions );
      super.preInitialization( element );
    }

    /**
     * Returns null when nothing was recorded as freed, so no qualifier is set up; otherwise each
     * method exit is accepted as a suspicious point.
     */
    @Override
    protected RuleListener getViolationCauseDetector( MethodEntering methodEntering ) {
      RuleState state = getState();
      if( state.getDefaultTrackedSet().isEmpty() ) {
        return null;
      }
      return new SuspiciousMethodQualifier( state, methodEntering ) {
        public boolean isSuspiciousPoint( MethodExit suspiciousPointCandidate ) {
          IMethodCall methodCall = suspiciousPointCandidate.getMethodCall();
          // A call that defines no variable has no return value to constrain, so it is accepted at
          // once.
          if( methodCall.getDefinedVariable() == null ) {
            return true;
          }

          // When the call assigns a result and the model gives a return-value constraint, that
          // constraint is applied to the returned region so simulation continues with the value
          // the model describes.
          if( _methodDescriptor != null ) {
            ILValueConstraint returnValueConstraint = _methodDescriptor.getReturnValueConstraint();
            if( returnValueConstraint != null ) {
              ISimulationContext context = getSimulationContext();
              Region returnedRegion = USimulationState.getRegionNoListening( context,
                                                                             methodCall.getDefinedVariable() );
              ULValueConstraint.applyRegionConstraint( getState(),
                                                       returnedRegion,
                                                       returnValueConstraint );
            }
          }

          return true;
        }
      };
    }

  }

  /**
   * In the managed model, freed regions are found after the call: at each method exit, regions of
   * the parameters and this that a matched closing call affects are added to the tracked set
   * before the base post-simulation step runs.
   */
  private final class ManagedDeallocationSPMatcher extends ForwardSuspiciousPointMatcher {

    protected ManagedDeallocationSPMatcher( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      if( element instanceof MethodExit ) {
        MethodExit methodExit = (MethodExit)element;
        RuleState state = getState();
        Collection<Region> affectedRegions = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER.getAffectedRegions( _resDeallocationMatcher.getFreeFunctionMatcher(),
                                                                                                                   methodExit,
                                                                                                                   state.getSimulationContext() );
        state.getDefaultTrackedSet().addAll( affectedRegions );
      }
      super.postSimulation( element );
    }
  }

  /**
   * Decides whether a flagged region is really a reported use of a freed resource, using the
   * element being simulated as context.
   */
  private class FreedResourceUsageDetector extends IncorrectUsageDetector {
    protected FreedResourceUsageDetector( RuleState ruleState,
                                          FreedResourceUseRuleEnforcer enforcer ) {
      super( ruleState, enforcer );
      // Records whether the path's last element, the suspicious point, is itself a deallocation;
      // this decides whether a repeated deallocation is reported.
      IPathElement element = ruleState.getPath().getLastPathElement();
      if( element instanceof IDeallocation ) {
        _bSuspiciousPointOnDeleteOpertion = true;
      }
    }

    /**
     * Element currently being simulated, stored by preSimulation so the region filter can check
     * what kind of element the use occurs in.
     */
    private IPathElement _pathElement = null;
    private boolean _bSuspiciousPointOnDeleteOpertion = false;

    @Override
    public boolean preSimulation( IPathElement element ) {
      _pathElement = element;
      return super.preSimulation( element );
    }

    /**
     * Starts from the region the base detector flags and returns null to suppress it whenever one
     * of the filters below applies; the filters run in order and the first match wins.
     */
    @SuppressWarnings( "boxing" )
    @Override
    protected Region getIncorrectlyUsedRegion( ILValue lvalue ) {
      // A direct this reference is dropped before the base lookup when self references are
      // ignored.
      if( isSelfReferenceIgnored() && lvalue instanceof ThisReference )
        return null;
      Region result = super.getIncorrectlyUsedRegion( lvalue );
      if( result == null )
        return null;
      // Also drops a region whose reference target is the same object as the current call's target
      // object, for example a freed field read back through an alias of this.
      if( isSelfReferenceIgnored() ) {
        PathSimulationState simulationState = getState().getSimulationState();
        Region thisRegion = simulationState.getEnvironment().peekCallStackVariables().getTargetObjectRegion();
        if( thisRegion != null ) {
          Region resultTargetRegion = USimulationStateReading.getReferenceTarget( simulationState, result );
          Region thisTargetRegion = USimulationStateReading.getReferenceTarget( simulationState, thisRegion );
          if( thisTargetRegion.equals( resultTargetRegion ) )
            return null;
        }
      }
      // At a method entering, a region that the call passes again to a free function is a
      // duplicated free, dropped only when that is configured.
      if( isDuplicatedFreeingIgnored() && _pathElement instanceof MethodEntering ) {
        MethodEntering methodEntering = (MethodEntering)_pathElement;
        Collection<Region> affectedRegions = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER.getAffectedRegions( _resDeallocationMatcher.getFreeFunctionMatcher(),
                                                                                                                   methodEntering,
                                                                                                                   getSimulationContext() );

        if( affectedRegions.contains( result ) )
          return null;
      }
      if( _pathElement instanceof MethodCallPathElement ) {
        // Calls generated for a delete operation are not uses of the freed value.
        if( UCfeFlags.isAnyOf( _pathElement.getCfgElement(), UCfeFlags.GENERATED_FOR_DELETE_OPERATION ) ) {
          return null;
        }

        MethodCallPathElement methodCall = (MethodCallPathElement)_pathElement;
        ResourceMethodDescriptor safeMethodDescriptor = _safeMethodMatcher.getAssociatedObject( methodCall.getTargetMethod() );
        // APIs recorded by the unmanaged suspicious-point matcher; a safe call is excused only
        // when its model shares an API with them.
        Collection<String> deallocatedResourceApis = (Collection<String>)getState().getDefaultTrackedSet()
                                                                                   .getValue( _APIS );
        if( (_safeMethodMatcher.match( methodCall.getMethodCall(), methodCall.getTargetMethod() ))
            && (safeMethodDescriptor.sameApi( deallocatedResourceApis )) ) {
          return null;
        }
      }
      // Deallocating a region that is already tracked as freed is reported only when the
      // suspicious point itself was a deletion; otherwise it is dropped.
      if( _pathElement instanceof IDeallocation ) {
        if( getState().getDefaultTrackedSet().contains( result ) && !_bSuspiciousPointOnDeleteOpertion ) {
          return null;
        }
      }
      // A definition with no defined variable is reported as is; otherwise definitions of a safe
      // shape are dropped.
      if( _pathElement instanceof ISingleDefinition ) {
        ISingleDefinition singleDefinition = (ISingleDefinition)_pathElement;
        ILValue definedVariable = singleDefinition.getDefinedVariable();
        if( definedVariable == null ) {
          return result;
        }
        IExpression expression = singleDefinition.getDefiningExpression();
        if( isSafeDefinition( definedVariable, expression, result ) ) {
          return null;
        }
      }
      return result;
    }

    /**
     * Three shapes are safe: copying a simple lvalue into a temporary, an increment or decrement,
     * and a comparison or arithmetic operation whose two operands are both safe. For example,
     * comparing two primitive-typed locals is safe, while the same comparison is not if an operand
     * is a pointer dereference or a field reached from the freed region.
     */
    private boolean isSafeDefinition( ILValue definedVariable,
                                      IExpression expression,
                                      Region freedRegion ) {
      // A temporary taking a plain lvalue is how a returned value is passed on, so copying the
      // freed value this way is not a use.
      if( definedVariable instanceof TemporaryVariable && expression instanceof ISimpleLValue ) { // free
                                                                                                  // continuation
                                                                                                  // '...return p;'
                                                                                                  // in
                                                                                                  // method
                                                                                                  // body
        return true;
      }
      // Increment and decrement are safe whatever their operand.
      if( expression instanceof UnaryOperatorExpression ) {
        UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)expression;
        return unaryExpression.getOperator().equals( UnaryOperator.INCREMENT )
               || unaryExpression.getOperator().equals( UnaryOperator.DECREMENT );
      }
      if( expression instanceof BinaryOperatorExpression ) {
        BinaryOperatorExpression binExpression = (BinaryOperatorExpression)expression;
        // Binary expressions are read as exactly two operands, at positions 0 and 1.
        ISimpleExpression first = binExpression.getValues()[0];
        ISimpleExpression second = binExpression.getValues()[1];
        return isSafeBinaryOperator( binExpression.getBinaryOperator() ) && isSafeExpression( first, freedRegion )
               && isSafeExpression( second, freedRegion );
      }
      return false;
    }

    /**
     * Comparison and arithmetic operators only compute a value from their operands, so with safe
     * operands they do not touch the freed resource.
     */
    private boolean isSafeBinaryOperator( BinaryOperator binaryOperator ) {
      return UOperator.isComparasionOperator( binaryOperator ) || UOperator.isArithmeticOperator( binaryOperator );
    }

    /**
     * A field access whose chain of parents reaches the freed region is unsafe even when the field
     * itself is primitive.
     */
    private boolean isSafeExpression( ISimpleExpression expression,
                                      Region freedRegion ) {
      if( expression instanceof FieldAccess ) {
        if( isParentFreed( (FieldAccess)expression, freedRegion ) ) {
          return false;
        }
      }

      return isPrimitive( expression );
    }

    /**
     * Walks up the chain of field accesses: for a.b.c it checks the region of a.b, then of a, and
     * returns true as soon as one equals the freed region directly or through its reference
     * target.
     */
    private boolean isParentFreed( FieldAccess fieldAccess,
                                   Region freedRegion ) {
      ILValue parent = fieldAccess.getParent();
      Region paretnRegion = USimulationStateReading.getRegion( getPath().getSimulationState(), parent );
      if( URegion.isRegionOrReferenceTargetEqual( paretnRegion, freedRegion, getPath().getSimulationState() ) ) {
        return true;
      }
      if( parent instanceof FieldAccess ) {
        return isParentFreed( (FieldAccess)parent, freedRegion );
      }
      return false;
    }

    /**
     * A pointer dereference never counts as primitive, other typed expressions go by their type,
     * and untyped expressions are not primitive.
     */
    private boolean isPrimitive( ISimpleExpression expression ) {
      if( expression instanceof PointerDeref ) {
        return false;
      }
      if( expression instanceof ITyped ) {
        return ((ITyped)expression).getType().isPrimitive();
      }
      return false;
    }
  }
}
