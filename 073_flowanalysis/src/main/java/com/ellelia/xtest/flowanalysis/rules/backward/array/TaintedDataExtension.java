/*
 * Extends the array bounds-checking rule so that an index is reported only after backward
 * simulation shows its value comes from tainted data. The constructor passes the bundle's matchers
 * into propagation fragments, tainting fragments and a BackwardPropagation whose listener is
 * TaintedDataListener. The simulation hooks then pass method entries, exits, scope starts,
 * modelled calls, assignments, copies and formula facts to these objects. When the listener
 * accepts a tainted region, it sets the per-state StateExtension flag and reruns the check, and
 * createOutOfBoundsChecker returns a reporting checker only once that flag is set. IndexTrackedSet
 * widens tracking to regions linked by references and containment, and createPresentationProvider
 * merges bounds-checking and transition details for display.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReferenceCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.ReferredRegionsTrackedSet;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.backward.array.BoundsCheckingInfoBuilder.ContextDumper;
import com.ellelia.xtest.flowanalysis.rules.backward.array.BoundsCheckingRuleEnforcer.BoundsCheckingRuleState;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.NonNullRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;
import com.ellelia.xtest.flowanalysis.rules.presentation.RegionReferencesDumper.VisibleStateVisitor;
import com.ellelia.xtest.flowanalysis.rules.presentation.TransitionsTrackingSimulationPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider.ElementInformation;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider.ElementInformationBuilder;
import com.ellelia.xtest.flowanalysis.rules.security.AbstractPropagation;
import com.ellelia.xtest.flowanalysis.rules.security.BackwardPropagation;
import com.ellelia.xtest.flowanalysis.rules.security.DefaultMethodPropagationGuide;
import com.ellelia.xtest.flowanalysis.rules.security.ITaintedDataListener;
import com.ellelia.xtest.flowanalysis.rules.security.MethodPropagationGuide;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataMatchersBundle;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataMatchingFragments;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataPropagationFragments;
import com.ellelia.xtest.flowanalysis.rules.util.IntegerInterval;
import com.ellelia.xtest.flowanalysis.rules.util.UIntegerInterval;
import com.ellelia.xtest.language.api.FakeModelField;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/** Bounds checking rule extension that reports array indexes coming from tainted data. */
public class TaintedDataExtension implements IBoundsCheckingRuleExtension{

  /**
   * Used by methodModelSimulation for modelled calls that do not throw, and also passed into
   * _taintingFragments.
   */
  protected final TaintedDataPropagationFragments _propagationFragments;
  /**
   * One BackwardPropagation shared by every hook; its listener is TaintedDataListener.INSTANCE, so
   * any taint it finds is written into the bounds-checking state.
   */
  protected final BackwardPropagation             _propagation;
  /**
   * Finds taint at method entries (parameters), normal method exits (returns) and scope starts;
   * built as TaintedIndexMatchingFragments, so found regions go through the listener instead of
   * being reported outright.
   */
  private final TaintedDataMatchingFragments      _taintingFragments;

  /**
   * Falls back to the default propagation guide.
   */
  public TaintedDataExtension( TaintedDataMatchersBundle matchersBundle, String ruleId ){
    this( matchersBundle, new DefaultMethodPropagationGuide(), ruleId );
  }

  public TaintedDataExtension( TaintedDataMatchersBundle matchersBundle,
                               MethodPropagationGuide propagationGuide,
                               String ruleId ){
    // The same tainting-methods and tainted-types matchers are shared by the propagation
    // fragments, the tainting fragments and the backward propagation.
    IMethodCallMatcher taintingMethodsMatcher = matchersBundle.getTaintingMethodsMatcher();
    ITypeMatcher taintedTypesMatcher = matchersBundle.getTaintedTypesMatcher();

    _propagationFragments = new TaintedDataPropagationFragments( taintedTypesMatcher,
                                                                matchersBundle.getValidationMethodsMatcher(),
                                                                taintingMethodsMatcher,
                                                                propagationGuide,
                                                                ruleId );
    _taintingFragments = new TaintedIndexMatchingFragments( taintedTypesMatcher,
                                                            NonNullRegionMatcher.INSTANCE,
                                                            taintingMethodsMatcher,
                                                            _propagationFragments,
                                                            matchersBundle.getTaintedParametersMatcher() );
    // Built through the overridable factory so subclasses can supply their own propagation; the
    // default one calls back into this instance for the loop-condition decision.
    _propagation = createBackwardPropagation( taintedTypesMatcher, matchersBundle.getExcludedTypesMatcher() );
  }

  /**
   * Each rule state gets its own StateExtension with the tainted flag cleared; getStateExtension
   * casts back to that class, so a state's extension has to come from here.
   */
  @Override
  public final IStateExtension createState(){
    return new StateExtension();
  }

  @Override
  public String getCauseMessage( BoundsCheckingRuleState state, BoundsCheckingRuleEnforcer enforcer ){
    return enforcer.getIndexTaintedMessage();
  }

  @Override
  public String getPointMessage( BoundsCheckingRuleState state, BoundsCheckingRuleEnforcer enforcer ){
    return enforcer.getDefaultViolationPointMessage();
  }

  /**
   * Checks whether the index tracked by the rule state is tainted
   *
   * @param state checked state
   *
   * @return <code>true</code> if the index is tainted, <code>false</code> otherwise
   */
  public static boolean isIndexTainted( BoundsCheckingRuleState state ){
    // Reads the flag that TaintedDataListener sets; it stays false until a tainted region has been
    // accepted for this state.
    return getStateExtension( state ).isIndexTainted();
  }

  @Override
  public boolean shouldStopSearching( BoundsCheckingRuleState state ){
    // Searching ends as soon as the index value is known, and from then on the listener also
    // ignores tainted regions.
    return state.isIndexKnown();
  }

  @Override
  public boolean showAllTrackedRegions( boolean insideLoop ){
    // Tracked regions are not all shown during simulation; the presentation builder in
    // createPresentationProvider switches this on for every element instead.
    return false;
  }

  @Override
  public void postSimulation( IPathElement element, BoundsCheckingRuleState state ){
    // After simulation only method entries matter: the tainting fragments examine the entered
    // method's parameters for taint.
    if( element instanceof MethodEntering ){
      MethodEntering methodEntering = (MethodEntering)element;
      _taintingFragments.processParametersFragment( methodEntering, state, _propagation );
    }
  }

  @Override
  public void methodModelSimulation( MethodCallPathElement methodCallPathElement, BoundsCheckingRuleState state ){
    // A call that ends in an exception propagates nothing through its parameters.
    if( !UPathElement.isThrowingException( methodCallPathElement ) ){
      _propagationFragments.processParametersFragment( methodCallPathElement, state, _propagation );
    }
  }

  @Override
  public void preSimulation( IPathElement element, BoundsCheckingRuleState state ){
    // Return values are examined only on normal exits; the scope-start check below is independent,
    // so one element can go through both.
    if( element instanceof MethodExit && !UPathElement.isThrowingException( element ) ){
      _taintingFragments.processReturnFragment( (MethodExit)element, state, _propagation );
    }
    if( element instanceof IScopeStart ){
      _taintingFragments.enforceScopeEnteringFragments( (IScopeStart)element, state, _propagation );
    }
  }

  @Override
  public void regionAssignment( Region region, Value value, BoundsCheckingRuleState state ){
    // Assignments, copies and formula facts all go through the same BackwardPropagation, which
    // reports taint to TaintedDataListener.
    _propagation.propagate( value, region, state );
  }

  @Override
  public void regionCopy( Region source, Region target, RuleState state ){
    _propagation.propagate( source, target, state );
  }

  @Override
  public void formulaFactFound( Region lhsRegion, AbstractDependency dependency, BoundsCheckingRuleState state ){
    // N-ary expression facts are skipped, so taint never flows through them to the left-hand
    // region; every other dependency is propagated.
    if( dependency instanceof NAryExpressionFact ){
      return;
    }
    _propagation.propagate( dependency, lhsRegion, state );
  }

  @Override
  public final TrackedSet getIndexTrackedSet( Set<Region> initialSet, RuleState state ){
    // Final, but it delegates to the protected overload, so subclasses can change the tracked set
    // while _propagation stays in use.
    return getIndexTrackedSet( initialSet, _propagation, state );
  }

  protected BackwardPropagation createBackwardPropagation( ITypeMatcher taintedTypesMatcher,
                                                           ITypeMatcher excludedTypesMatcher ){
    // The anonymous subclass only forwards the loop-condition decision to this extension, so a
    // subclass can change it without replacing the propagation.
    return new BackwardPropagation( TaintedDataListener.INSTANCE, taintedTypesMatcher, excludedTypesMatcher ){

      @Override
      protected boolean shouldPropagateOnLoopCondition( RuleState ruleState ){
        return TaintedDataExtension.this.shouldPropagateOnLoopCondition( ruleState );
      }
    };
  }

  protected TrackedSet getIndexTrackedSet( Set<Region> initialSet,
                                           AbstractPropagation propagation,
                                           RuleState state ){
    // IndexTrackedSet also follows regions that refer to or contain each added or queried region.
    return new IndexTrackedSet( initialSet, propagation, state );
  }

  @Override
  public final AbstractOutOfBoundsChecker createOutOfBoundsChecker( IUnknownValuesInterval interval,
                                                                    BoundsCheckingRuleState state ){
    // Until TaintedDataListener sets the flag, the checker returned below reports nothing. After
    // that a tainted-interval checker is used, limited by the state's index type interval, or by
    // an infinite interval when considerTypeBoundsDuringCheck returns false.
    if( getStateExtension( state ).isIndexTainted() ){
      IntegerInterval indexTypeInterval = considerTypeBoundsDuringCheck() ? state.getIndexTypeInterval()
        : UIntegerInterval.INFINITE_INTERVAL;

      return createTaintedIntervalChecker( interval, state, indexTypeInterval );
    }

    // Never reports: every query answers false or the empty interval list.
    return new IntervalOutOfBoundsChecker( interval, UIntegerInterval.INFINITE_INTERVAL ){

      @Override
      public boolean isOutOfBounds( IUnknownValuesInterval bounds, ISimulationContext context ){
        return false;
      }

      @Override
      public IntegerInterval[] getOutOfBoundsIntervals( IntegerInterval bounds, AbstractSimulationState simulationState ){
        return IOutOfBoundsChecker.EMPTY_OUT_OF_BOUNDS_INTERVALS;
      }

      @Override
      protected boolean isPossibleIndexesOutOfBounds( IntegerInterval bounds, IntegerInterval possibleValues ){
        return false;
      }
    };
  }

  protected TaintedIntervalOutOfBoundsChecker createTaintedIntervalChecker( IUnknownValuesInterval interval,
                                                                            RuleState state,
                                                                            IntegerInterval indexTypeInterval ){
    return new TaintedIntervalOutOfBoundsChecker( interval, indexTypeInterval, state );
  }

  @Override
  public IPresentationProvider createPresentationProvider( IViolation violation ){
    // The enforcer and the path state are cast to the bounds-checking types, so this provider
    // expects violations raised by BoundsCheckingRuleEnforcer.
    BoundsCheckingRuleEnforcer ruleEnforcer = (BoundsCheckingRuleEnforcer)violation.getRuleEnforcer();
    // Unlike the extension's showAllTrackedRegions, this builder shows every tracked region at
    // every path element.
    final BoundsCheckingInfoBuilder checkingBuilder =
      new BoundsCheckingInfoBuilder( violation, ruleEnforcer,
                                     new ContextDumper( ruleEnforcer.getViolationCauseDumper(),
                                                        (BoundsCheckingRuleState)violation.getPath()
                                                                                          .getFlowPath()
                                                                                          .getState() ) ){

        @Override
        public boolean showAllTrackedRegions( IFlowPathElementPointer pathElement ){
          return true;
        }
      };

    // Supplies transition details for the tracked regions.
    ElementInformationBuilder transitionBuilder =
      new RealTransitionPresentationProvider( violation, BackwardSimulationDirection.INSTANCE );

    // Each path element gets one CompositeInfo pairing checking and transition information. The
    // reference dumper goes to both builders, and the first contrary element comes from the
    // checking builder alone.
    ElementInformationBuilder composite =
      new ElementInformationBuilder( violation, BackwardSimulationDirection.INSTANCE ){

        @Override
        public ElementInformation createElementInformation( PresentationInformation presentationInformation,
                                                            IFlowPathElementPointer pathElement ){
          ElementInformation checkingInfo = checkingBuilder.createElementInformation( presentationInformation,
                  pathElement );
          ElementInformation transitionInfo = transitionBuilder.createElementInformation( presentationInformation,
                  pathElement );

          return new CompositeInfo( presentationInformation, checkingInfo, transitionInfo );
        }

        @Override
        public void setReferenceDumper( ReferenceDumper dumper ){
          checkingBuilder.setReferenceDumper( dumper );
          transitionBuilder.setReferenceDumper( dumper );
        }

        @Override
        public IFlowPathElementPointer getFirstContraryElement( FinishedFlowPath path ){
          return checkingBuilder.getFirstContraryElement( path );
        }
      };

    // Error and cause messages come only from the checking builder.
    return new TwoPassesPresentationProvider( composite ){

      @Override
      public String getErrorMessage( IViolation viol, Map<String, String> trackedVariables ){
        return checkingBuilder.getErrorMessage( viol );
      }

      @Override
      public String getCauseMessage( IViolation viol ){
        return checkingBuilder.getCauseMessage();
      }
    };
  }

  @Override
  public String getTrackedRegionId(){
    // Names the tracked region kind as tainted data.
    return Messages.TAINTED_DATA;
  }

  private static StateExtension getStateExtension( BoundsCheckingRuleState state ){
    // The cast relies on the state's extension having been made by createState.
    return (StateExtension)state.getStateExtension();
  }

  /**
   * A tainted index takes the values of its type only, by default.
   */
  protected boolean considerTypeBoundsDuringCheck(){
    // If a subclass returns false, tainted indexes are checked against an infinite interval
    // instead of the state's index type interval.
    return true;
  }

  protected boolean shouldPropagateOnLoopCondition( RuleState ruleState ){
    // Read through the anonymous BackwardPropagation built in createBackwardPropagation; by
    // default propagation on loop conditions is allowed.
    return true;
  }

  /**
   * Per-state record of whether a tainted region reached the index. Once set it is never cleared,
   * and deepClone copies the current value so the original and the copy change independently
   * afterwards.
   */
  private final class StateExtension implements IStateExtension, IDeepCloneable{

    private boolean _taintedDataFound = false; // index is tainted

    StateExtension(){
      super();
    }

    public boolean isIndexTainted(){
      return _taintedDataFound;
    }

    public void setIndexTainted(){
      _taintedDataFound = true;
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException{
      TaintedDataExtension.StateExtension result = new StateExtension();
      result._taintedDataFound = _taintedDataFound;

      // Registers the copy in the identity map under this instance, so the cloning pass can map
      // the original to its copy.
      clones.put( this, result );

      return result;
    }

  }

  /**
   * Stateless listener, so the single INSTANCE serves every rule state.
   */
  protected final static class TaintedDataListener implements ITaintedDataListener{

    @Override
    public boolean taintedRegionFound( Region tainted, String causeMessage, RuleState ruleState ){
      BoundsCheckingRuleState arrayRuleState = (BoundsCheckingRuleState)ruleState;
      TrackedSet trackedSet = arrayRuleState.getDefaultTrackedSet();
      // A tainted region counts only while the index value is unknown and the state accepts the
      // region as a trigger; otherwise nothing changes and false is returned.
      if( !arrayRuleState.isIndexKnown() && arrayRuleState.shouldTaintedDataAssignmentTriggerViolation( tainted ) ){
        // The flag is set before the checker is reset and rerun, because createOutOfBoundsChecker
        // reads it to choose between the tainted checker and the one that never reports.
        getStateExtension( arrayRuleState ).setIndexTainted();
        arrayRuleState.resetChecker();
        arrayRuleState.checkIndexOutOfBoundsViolation();

        // The tainted region becomes the cause of the default tracked set; returning true tells
        // the caller the taint was accepted, which stops TaintingMethodFragment from visiting
        // further regions.
        trackedSet.setCauseRegion( tainted );
        return true;
      }
      return false;
    }

    private TaintedDataListener(){}

    static final ITaintedDataListener INSTANCE = new TaintedDataListener();
  }

  /**
   * Tracked set that also covers regions linked to a region through reference targets, referrers
   * of compound regions and containing regions.
   */
  protected static class IndexTrackedSet extends ReferredRegionsTrackedSet{

    public IndexTrackedSet( Set<Region> initialSet, AbstractPropagation propagation, RuleState state ){
      super( initialSet, propagation, state );
    }

    @Override
    public boolean add( Region region ){
      boolean bResult = super.add( region );

      // A region with no reference target and no sub-regions needs no linking, so only the plain
      // add applies.
      if( !hasReferenceTargetOrSubRegions( region ) ){
        return bResult;
      }

      AbstractSimulationState simulationState = getSimulationState();
      Region referringRegion;
      Collection<Region> referringRegions = getReferringRegions( simulationState, region );
      // Each linked region not yet tracked gets a forward copy from the added region, and one
      // already tracked is only marked as copied. Example: adding r whose reference target t is
      // untracked calls copyForward(r, t).
      for( Region ref : referringRegions ){
        referringRegion = ref;
        if( !getContainer().contains( referringRegion ) ){
          copyForward( region, referringRegion );
        }
        else{
          trackingCopied( region, referringRegion );
        }
      }

      return bResult;
    }

    @Override
    public boolean contains( Region region ){
      // Any linked region that is tracked and has a reference target or sub-regions makes the
      // answer true. That region is also copied forward to the queried region, so this query
      // changes the tracking. The loop does not stop at the first match, and without a match the
      // answer falls back to direct membership.
      Collection<Region> storage = getContainer();
      AbstractSimulationState simulationState = getSimulationState();
      boolean bResult = false;

      Collection<Region> referringRegions = getReferringRegions( simulationState, region );
      for( Region reg : referringRegions ){
        if( storage.contains( reg ) ){
          if( hasReferenceTargetOrSubRegions( reg ) ){
            copyForward( reg, region );
            bResult = true;
          }
        }
      }

      return bResult ? true : storage.contains( region );
    }

    private static Collection<Region> getReferringRegions( AbstractSimulationState simulationState, Region region ){
      // Insertion-ordered and without duplicates, so linked regions come out in discovery order.
      Collection<Region> result = new LinkedHashSet<Region>();

      collectReferringRegions( result, simulationState, region );

      return result;
    }

    private static void collectReferringRegions( Collection<Region> result,
                                                 AbstractSimulationState simulationState,
                                                 Region region ){
      // Follows the chain of reference targets recursively, and the contains check stops cycles:
      // for r→t→r the result gains t, then r, and stops when t is seen again.
      final Region target = USimulationStateReading.getReferenceTarget( simulationState, region );
      if( target != null && !result.contains( target ) ){
        result.add( target );
        collectReferringRegions( result, simulationState, target );
      }
      // Compound regions also bring in the regions that refer to them, one level only.
      if( region instanceof CompoundRegion ){
        result.addAll( USimulationStateReading.getReferringRegions( simulationState, region ) );
      }

      final Collection<SubRegionBinding> subRegionBindings = simulationState.getSubRegionBindings( region );
      for( SubRegionBinding subRegionBinding : subRegionBindings ){
        // The return leaves the whole call, so later bindings are skipped as well; regions already
        // collected stay in the result.
        if( subRegionBinding instanceof FieldBinding &&
            ( (FieldBinding)subRegionBinding ).getSourceField() instanceof FakeModelField ){
          // region is held in a fake model field: stop collecting containing regions
          return;
        }

        // Containing regions and their referrers are added, but nothing further is collected from
        // them.
        final CompoundRegion containingRegion = subRegionBinding.getContainingRegion();
        result.add( containingRegion );
        result.addAll( USimulationStateReading.getReferringRegions( simulationState, containingRegion ) );
      }
    }

  }

  /**
   * Transition provider whose reference collector is built with a VisibleStateVisitor and a null
   * second argument.
   */
  public static class RealTransitionPresentationProvider extends TransitionsTrackingSimulationPresentationProvider{

    public RealTransitionPresentationProvider( IViolation violation, SimulationDirection simulationDirection ){
      super( violation, simulationDirection );
    }

    @Override
    protected ReferenceCollector createRefCollector( AbstractSimulationState simulationState ){
      return new ReferenceCollector( simulationState, null, new VisibleStateVisitor() );
    }
  }

  /**
   * Presentation information for one path element that combines a bounds-checking part and a
   * transition part.
   */
  private final static class CompositeInfo extends ElementInformation{

    private final ElementInformation _transitionInfo;

    private final ElementInformation _checkingInfo;

    CompositeInfo( PresentationInformation presentation,
                   ElementInformation checkingInfo,
                   ElementInformation transitionInfo ){
      super( presentation );
      _transitionInfo = transitionInfo;
      _checkingInfo = checkingInfo;
    }

    @Override
    public ElementPresentation calculatePresentation( ElementInformation previous, ElementInformation next )
    throws PresentationException{
      // Neighbours are cast to CompositeInfo, which the composite builder creates for every
      // element; a null neighbour at either end of the path is passed to both parts as null.
      final CompositeInfo previousComp = (CompositeInfo)previous;
      final CompositeInfo nextComp = (CompositeInfo)next;

      final ElementPresentation checkingPresentation =
        _checkingInfo.calculatePresentation( previousComp == null ? null : previousComp._checkingInfo,
                                             nextComp == null ? null : nextComp._checkingInfo );
      final ElementPresentation transitionPresentation =
        _transitionInfo.calculatePresentation( previousComp == null ? null : previousComp._transitionInfo,
                                               nextComp == null ? null : nextComp._transitionInfo );

      // Checking variables come first, and transition variables with non-empty values are added or
      // replace equal keys. Example: checking {i=5} and transition {i=, n=3} give {i=5, n=3}.
      final LinkedHashMap<String, String> trackedVariables =
        new LinkedHashMap<String, String>( checkingPresentation.getTrackedVariables() );
      putAllFeasible( trackedVariables, transitionPresentation.getTrackedVariables() );
      // Point description, exception flag and element come from the checking part, while comments
      // come from both parts, checking first.
      final ElementPresentation presentation =
        new ElementPresentation( checkingPresentation.getPointDescription(),
                                 trackedVariables,
                                 checkingPresentation.bShowExceptions(),
                                 checkingPresentation.getElement() );
      presentation.appendComments( checkingPresentation.getComments() );
      presentation.appendComments( transitionPresentation.getComments() );
      return presentation;
    }

    private static void putAllFeasible( Map<String, String> target, Map<String, String> source ){
      for( Entry<String, String> entry : source.entrySet() ){
        String value = entry.getValue();
        // An empty transition value never hides a value already set by the checking part.
        if( UString.isEmpty( value ) ){
          continue;
        }
        target.put( entry.getKey(), value );
      }
    }
  }

}
