/*
 * Finds places where a value that may be null is dereferenced or passed on, by watching the
 * callbacks of a symbolic path simulation. A nested detector records null sources as tracked sets
 * on the rule state: null assignments, null returns, null arguments, results of configured
 * null-returning methods, and regions compared with null. When a region in a still-dangerous set
 * is dereferenced or handed to a method that must not get null, it reports a violation. Sets ruled
 * out by a null comparison or by a configured null-checker method are marked as checked and
 * skipped. On a first hit the path is replayed from its start, and the shared
 * _trackPresentationInfo field switches the detector into a mode that only builds the violation
 * with propagation comments for the one cause.
 */
package com.ellelia.xtest.flowanalysis.rules.npe;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.checker.RegionPropagationComments;
import com.ellelia.xtest.flowanalysis.checker.RegionPropagationCommentsProvider;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.NullPointerPathSimulator;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.Util;
import com.ellelia.xtest.flowanalysis.rules.util.AbstractAffectedElementListener;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.LValueBooleanConstraint;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.NullCheckerModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses decide what counts as null through isNull, canBeNull and
 * canNullCheckCanBeSourceOfNull, and supply matchers and thresholds through
 * getNullPointerRuleParameters. The single _trackPresentationInfo field is shared by every
 * detector this instance creates, including the replay detector built inside violate.
 */
public abstract class NullPointerRuleEnforcer2
  extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{

  /**
   * Read afresh on each callback that needs it. It supplies the null-returner, null-not-acceptor
   * and null-checker matchers, the method visibility threshold, and the switch for whether a null
   * comparison may start tracking.
   */
  protected abstract NullPointerRuleParameters getNullPointerRuleParameters();


  //------------------------------------------------------------------------
  // Constructors
  //------------------------------------------------------------------------

  public NullPointerRuleEnforcer2( ParameterizableMap parameters, IRuleDescriptor descriptor )
  {
    super( parameters, descriptor );
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation )
  {
    // The cast holds only for violations built by this enforcer's violate, which always creates a
    // NullPointerViolation; any other Violation type would throw ClassCastException here.
    NullPointerViolation nullPointerViol = (NullPointerViolation)violation;
    // The base provider points at the cause element stored on the violation; the propagation
    // comments recorded during the replay are layered on top of it.
    IPresentationProvider basePresentationProvider = new PredefinedPresentationProvider( nullPointerViol, null,
        nullPointerViol._causeElement );
    String sTrackMessages = Messages.NULL_VALUE_CARRIER_MESSAEGE;
    return new RegionPropagationCommentsProvider( nullPointerViol._regComments, new String[] { sTrackMessages }, basePresentationProvider );
  }

  //------------------------------------------------------------------------
  // ViolationDetector creation
  //------------------------------------------------------------------------

  @Override
  protected ViolationDetector createViolationDetector( RuleState state )
  {
    // Each detector is bound to its own RuleState; violate builds the replay detector in the same
    // way from a fresh state.
    return new NullPointerRuleEnforcerVD( state );
  }

  //------------------------------------------------------------------------
  // NullPointerRuleEnforcerVD
  //------------------------------------------------------------------------

  private boolean shouldTrackPresentation()
  {
    // TrackPresentationInfo does not override equals, so this is an identity test against the
    // sentinel. It is true only while violate has a replay running and has swapped in a new
    // instance.
    return !TrackPresentationInfo._EMPTY.equals( _trackPresentationInfo );
  }

  /**
   * Holds no state of its own; tracked sets live in the RuleState from getState(), and the replay
   * mode lives in the outer enforcer's field.
   */
  private class NullPointerRuleEnforcerVD
    extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    protected NullPointerRuleEnforcerVD( RuleState ruleState )
    {
      super( ruleState );
    }

    //------------------------------------------------------------------------
    // ViolationDetector implementation
    //------------------------------------------------------------------------

    @Override
    public boolean preSimulation( IPathElement element )
    {
      // Runs before the element is simulated, so that sets made safe by the branch just taken
      // after an if are tagged before any dereference inside this element is checked.
      findAndMarkCheckedNullSources();
      return super.preSimulation( element );
    }

    @Override
    public void postSimulation( IPathElement element )
    {
      // The superclass goes first so that the simulation state already reflects this element
      // before null sources and returns are inspected.
      super.postSimulation( element );
      // Null sources are recorded before the method-entry and method-exit checks below, so an
      // argument tracked here is already in a set when not-null acceptors are checked.
      findAndTrackSourceOfNull( element );
      if( element instanceof MethodEntering ) {
        findAndReportOnNotNullAcceptorParams( (MethodEntering)element );
      }
      if( element instanceof MethodExit ) {
        MethodExit methodExit = (MethodExit)element;
        findAndTrackPotentialNullReturnedValue( methodExit );
        // Null-returner tracking and null-checker packs both key on the defined variable of the
        // call that just returned.
        findAndTrackNullCheckedRegions( methodExit );
      }
      if( shouldReportOnNotNullAssertions() ) {
        checkNotNullAssertion( element );
      }
      // Recording region names is done only during a replay, when propagation comments are being
      // collected.
      if( shouldTrackPresentation() ) {
        saveTrackedRegionNamesOnPathElement( element );
      }
    }

    /**
     * Tells whether a literal null was passed for the given region in the call that just returned.
     * It applies only when the last element is a MethodExit. Declared parameters of the binary
     * descriptor are paired by position with the actual parameter regions of the top call-stack
     * frame, and a mismatch in count gives false.
     */
    private boolean isNullPassedAsArgumentToMethod( Region region )
    {
      FlowPath path = getPath();
      IPathElement lastElement = path.getLastPathElement();
      if( !(lastElement instanceof MethodExit) ) {
        return false;
      }
      IMethodCall methodCall = ((MethodExit)lastElement).getMethodCall();
      IMethodCall.Descriptor binDesc = methodCall.getBinaryDescriptor();
      // The frame of the call that is exiting is still on top of the stack at this point, so its
      // actual parameter regions match the descriptor's parameters.
      IMethodVariables variables = getPath().getSimulationState().getEnvironment().peekCallStackVariables();
      ISimpleExpression[] params = binDesc.getParameters();
      Region[] paramRegions = variables.getActualParameterRegions();
      if( params.length != paramRegions.length ) {
        return false;
      }
      for( int i = 0; i < params.length; i++ ) {
        boolean bIsNullValue = isNull( params[i] );
        if( bIsNullValue && region.equals( paramRegions[i] ) ) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void regionDereferenced( Region region )
    {
      // The superclass is notified first, even when dereference reporting is turned off below.
      super.regionDereferenced( region );

      if( !shouldReportOnDereference() ) {
        return;
      }

      IPathElement lastElement = getPath().getLastPathElement();
      // elements carrying this flag are skipped
      if( UCfeFlags.testFlag( lastElement.getCfgElement(), UCfeFlags.L_FLAG_NO_DEREF ) ) {
        return;
      }

      // A dangerous tracked set is preferred, because it lets the report name the original cause.
      // The fallback reports a direct null argument with no tracked set, so the last path element
      // becomes the cause.
      TrackedSet trackedSet = getDangerousTrackedSet( region );
      if( (trackedSet != null) && canBeNull( region, getState() ) ) {
        violate( region, trackedSet );
      }
      else if( isNullPassedAsArgumentToMethod( region ) ) {
        violate( region, getPath().getLastPathElement(), null );
      }
    }

    @Override
    public void formulaFactFound( Region lhsRegion, Formula formula )
    {
      // A new fact about lhsRegion means its value was just redefined, so any earlier tracking of
      // that region is dropped before deciding whether the fact starts a new null source.
      super.formulaFactFound( lhsRegion, formula );

      getState().clearAllTrackedSetsIfContains( lhsRegion );

      IPathElement lastPathElement = getPath().getLastPathElement();
      boolean bIsAllowedThresholdExceeded = isAllowedThresholdExceeded();
      // Tracking is skipped if the parameters turn off null comparisons as sources, if the
      // subclass rejects the current element, if the fact comes from an instanceof assignment, or
      // if the current callee is past the visibility threshold.
      boolean  bIsSafeNullSource = !getNullPointerRuleParameters().canNullCheckCanBeSourceOfNull() || !canNullCheckCanBeSourceOfNull( lastPathElement );
      boolean bIsInstanceOfExpression = isAssignmentInstanceOfExpression( lastPathElement );
      if( bIsSafeNullSource || bIsInstanceOfExpression || bIsAllowedThresholdExceeded ) {
        return;
      }

      PathSimulationState simState = getPath().getSimulationState();
      if( formula instanceof BinaryExpressionFact ) {
        BinaryExpressionFact binExprFact = (BinaryExpressionFact)formula;
        BinaryExpression binExpr = binExprFact.getExpression();
        // Only a non-null result continues, which limits tracking to equality and inequality
        // operators.
        Boolean equalOrNotEqual = UOperator.isEqualOrNotEqual( binExpr.getOperator() );
        if( equalOrNotEqual == null ) {
          return;
        }

        Value first = binExpr.getFirstOperand();
        Value second = binExpr.getSecondOperand();
        // The operand that is not null is the one tracked. For example, with first operand x and
        // second operand null, the regions referring to x's value are collected; if neither
        // operand is null the list stays empty.
        Collection<Region> possibleNullRegions = Collections.<Region>emptyList();
        if( isNull( first ) ) {
          possibleNullRegions = simState.getReferringRegions( second );
        }
        else if( isNull( second ) ) {
          possibleNullRegions = simState.getReferringRegions( first );
        }

        TrackedSet ts = track( possibleNullRegions );
        if( ts != null ) {
          // This tag lets findAndMarkCheckedNullSources find the sets that came from a null
          // comparison and clear them once the branch shows they cannot be null.
          ts.addEmptyValue( NULL_SOURCES_CAUSE_COMPARISON_TO_NULL );
        }
      }
    }

    /**
     * True only when the last element is a simple assignment whose defining expression is an
     * instanceof test, so facts that come from an instanceof result are not tracked as null
     * sources.
     */
    private boolean isAssignmentInstanceOfExpression( IPathElement lastElement )
    {
      if( !(lastElement instanceof ISimpleAssignment) ) {
        return false;
      }
      ISimpleAssignment simpleAssignment = (ISimpleAssignment)lastElement;
      IExpression expression = simpleAssignment.getDefiningExpression();
      if( expression instanceof InstanceofOperatorExpression ) {
        return true;
      }
      return false;
    }

    @SuppressWarnings( "boxing" )
    private boolean isAllowedThresholdExceeded()
    {
      // The last entry of the call-stack list is the innermost frame, and its method is the one
      // checked against the visibility threshold.
      PathSimulationState pss = getPath().getSimulationState();
      List<IMethodVariables> callStack = pss.getEnvironment().getCallsStackVariables();
      // With one frame or none, the analysed method itself is running and no threshold applies.
      if( callStack.size() <= 1 ) {
        return false;
      }
      IMethodVariables currentMethodVars = callStack.get( callStack.size() - 1 );
      IModelMethod modelMethod = currentMethodVars.getMethod();
      return getNullPointerRuleParameters().getMethodVisibilityTreshold().isAllowedThresholdExceeded( modelMethod );
    }


    @Override
    public void regionAssignment( Region region, Value value, RegionAssignmentInfo info )
    {
      // The sets containing the region are fetched before any clearing, so the else branch can
      // remove the region from each of them.
      boolean bIsAssignmentOfNullValue = isNull( value );

      List<TrackedSet> allSuspiciousTrackedSets = getState().getTrackedSetsContainsRegion( region );

      // A null that may be a source restarts tracking of the region: its old sets are cleared and
      // a new set is started. Any other value only removes the region from the sets that hold it,
      // so overwriting a tracked variable with a non-null value stops its tracking.
      if (bIsAssignmentOfNullValue && assignmentCanBeSourceOfNull( getPath().getLastPathElement() ) ) {
        getState().clearAllTrackedSetsIfContains( region );
        track( region );
      }
      else {
        for( TrackedSet trackedSet : allSuspiciousTrackedSets ) {
          trackedSet.remove( region );
        }
      }
    }


    //------------------------------------------------------------------------
    // Value propagation tracking
    //------------------------------------------------------------------------

    private static final String EMPTY_ARRAY = "EMPTY_ARRAY";
    /**
     * Key tags for the comparison sets. The constants in this class are keys stored in a tracked
     * set's value map, checked with containsKey.
     */
    private static final String NULL_SOURCES_CAUSE_COMPARISON_TO_NULL = "NULL_SOURCES_CAUSE_COMPARISON_TO_NULL";

    /**
     * Dispatches by element kind. Assignments also pass through the subclass hook
     * assignmentCanBeSourceOfNull, while returns and method entries always go to their own
     * overload.
     */
    private void findAndTrackSourceOfNull( IPathElement element )
    {
      if (element instanceof ISimpleAssignment && assignmentCanBeSourceOfNull( element)) {
        findAndTrackSourceOfNull( (ISimpleAssignment)element );
      }

      if( element instanceof IReturnStatement ) {
        findAndTrackSourceOfNull( (IReturnStatement)element );
      }

      if( element instanceof MethodEntering ) {
        findAndTrackSourceOfNull( (MethodEntering)element );
      }
    }

    private void findAndTrackSourceOfNull( ISimpleAssignment simpleAssignment )
    {
      // Handles null assignments and array initialisations; the defined variable's region is
      // looked up in the current simulation state.
      PathSimulationState simState = getPath().getSimulationState();

      ILValue definedVariable = simpleAssignment.getDefinedVariable();
      Region defVarRegion = USimulationStateReading.getRegion( simState, definedVariable );

      IExpression expression = simpleAssignment.getDefiningExpression();
      // A single-operand cast is unwrapped, so a cast null still counts as assigning null. A cast
      // with any other number of values leaves no expression to test.
      if( expression instanceof CastOperatorExpression ) {
        CastOperatorExpression castExpr = (CastOperatorExpression)expression;
        ISimpleExpression[] values = castExpr.getValues();
        expression = (values.length == 1) ? values[0] : null;
      }

      if( (defVarRegion != null) && isNull( expression ) ) {
        track( defVarRegion );
      }

      // Array initialisation is tracked with the EMPTY_ARRAY tag. getDangerousTrackedSet then
      // reports only null elements of the referenced array, not the array variable itself.
      if( (expression instanceof ArrayInitExpression) ) {
        TrackedSet ts = track( defVarRegion );
        if( ts != null ) {
          ts.addEmptyValue( EMPTY_ARRAY );
        }
      }
    }

    private void findAndTrackSourceOfNull( IReturnStatement returnStatement )
    {
      // Tracks a null return on the region that receives the value in the caller.
      PathSimulationState simState = getPath().getSimulationState();
      List<IMethodVariables> callStack = simState.getEnvironment().getCallsStackVariables();
      // A return from the single top-level frame has no caller-side region to receive the value,
      // so nothing is tracked.
      if( callStack.size() == 1 ) {
        return;
      }

      ISimpleExpression returnedValue = returnStatement.getReturnedValue();

      // The innermost frame holds the region that the caller will read the result from; without
      // one nothing is tracked.
      Region returnedRegion = callStack.get( callStack.size() - 1 ).getReturnedRegion();

      if( (returnedRegion != null) && isNull( returnedValue ) ) {
        track( returnedRegion );
      }
    }

    private void findAndTrackSourceOfNull( MethodEntering methodEntering )
    {
      // Tracks null arguments on the parameter regions of the frame just pushed for the entered
      // method.
      PathSimulationState simState = getPath().getSimulationState();
      List<IMethodVariables> stackVariables = simState.getEnvironment().getCallsStackVariables();

      if( stackVariables.size() < 1 ) {
        return;
      }

      IMethodVariables lastStackVariables = stackVariables.get( stackVariables.size() - 1 );
      ISimpleExpression[] parameters = methodEntering.getMethodCall().getBinaryDescriptor().getParameters();
      Region[] paramRegions = lastStackVariables.getActualParameterRegions();

      // Declared parameters and actual regions are paired by position, so a count mismatch skips
      // the whole call.
      if( paramRegions.length != parameters.length ) {
        return;
      }

      for( int i = 0; i < parameters.length; i++ ) {
        if( isNull( parameters[i] ) ) {
          track( paramRegions[i] );
        }
      }
    }

    private TrackedSet track( Collection<Region> regions )
    {
      // Adapts a collection to the varargs overload; an empty collection gives an empty array.
      Region[] aRegions = regions.toArray( new Region[regions.size()] );
      return track( aRegions );
    }

    private TrackedSet track( Region... regions )
    {
      // The cause is the element just simulated, so a later report can point back to where the
      // null came from.
      return track( getPath().getLastElementPointer(), regions );
    }

    /**
     * Either reuses or starts the tracked set for these regions and returns it, or returns null in
     * replay mode.
     */
    private TrackedSet track( IFlowPathElementPointer causePointer, Region... regions )
    {
      // During a replay, only the source whose element equals the cause recorded in the first pass
      // is tracked; every other source returns null, so propagation comments follow only that one
      // chain.
      if( shouldTrackPresentation() && !_trackPresentationInfo._causeElement.equals( causePointer.getPathElement() ) ) {
        return null;
      }

      // If any of the regions is already tracked, that set is returned as is and keeps its earlier
      // cause pointer.
      TrackedSet trackedSet = getFirstContainsTrackedSet( regions );
      if( trackedSet != null ) {
        return trackedSet;
      }

      // A set taken from getFirstEmptyTrackedSet is filled with every region and stamped with the
      // cause pointer.
      trackedSet = getState().getFirstEmptyTrackedSet();
      for( Region region : regions ) {
        trackedSet.add( region );
      }

      trackedSet.addValue( CAUSE_POINTER, causePointer );

      if( shouldTrackPresentation() ) {
        // Only the replay records region propagations, which RegionPropagationComments.build reads
        // later.
        getState().startTrackingRegionPropagations( trackedSet );
      }
      return trackedSet;
    }


    /**
     * Regions are tried in argument order, and the first set found for the earliest region wins.
     */
    private TrackedSet getFirstContainsTrackedSet( Region... regions )
    {
      for( Region region : regions ) {
        TrackedSet trackedSet = getState().getFirstContainsTrackedSet( region );
        if( trackedSet != null ) {
          return trackedSet;
        }
      }
      return null;
    }

    /**
     * Returns the set that makes a dereference of the region dangerous, or null when there is
     * none.
     */
    private TrackedSet getDangerousTrackedSet( Region region )
    {
      // Repeated here so that checks made in the same element also apply to dereferences inside
      // it.
      findAndMarkCheckedNullSources();

      if( isSafeRegionCheckedByNullCheckerMethod( region ) ) {
        return null;
      }

      TrackedSet trackedEmptyArray = null;

      List<TrackedSet> trackedList = getState().getTrackedSetsArrayList();
      // Walks from the end of the list. A plain set holding the region returns at once, while
      // matching empty-array sets are only remembered and returned if no plain set matches.
      // Because each match overwrites the last, the lowest-index one wins: with array sets at
      // indices 0 and 2 and no plain match, the loop keeps index 2, then replaces it with index 0.
      for( int i = trackedList.size() - 1; i >= 0; i-- ) {
        TrackedSet ts = trackedList.get( i );
        if( ts.containsKey( CHECKED_NULL_SOURCES ) ) {
          continue;
        }
        if( isDangerousNotEmptyArrayTrackedSet( ts, region ) ) {
          return ts;
        }
        else if( isDangerousEmptyArrayTrackedSet( ts, region ) ) {
          trackedEmptyArray = ts;
        }
      }
      return trackedEmptyArray;
    }

    @SuppressWarnings( "boxing" )
    private boolean isSafeRegionCheckedByNullCheckerMethod( Region region )
    {
      // A region counts as safe only if it sits in the null-sources role of a null-checker pack
      // whose set was later marked CHECKED_NULL_SOURCES at an if.
      RuleState.TrackedSetPack trackedSetPack = getState().getTrackedSetPack( NULL_CHECKERS_NULL_SOURCES, region );
      if( trackedSetPack == null ) {
        return false;
      }
      TrackedSet tsWithNullSources = trackedSetPack.getTrackedSet( NULL_CHECKERS_NULL_SOURCES );
      return (tsWithNullSources != null) && tsWithNullSources.containsKey( CHECKED_NULL_SOURCES );
    }

    /**
     * A plain null-source set: it must not have been reported yet, must not be one of the
     * null-checker sets, and must not be an array set, and then it must contain the region itself.
     */
    private boolean isDangerousNotEmptyArrayTrackedSet( TrackedSet trackedSet, Region region )
    {
      if( trackedSet.containsKey( REPORTED ) ) {
        return false;
      }
      if( trackedSet.containsKey( NULL_CHECKERS ) ) {
        return false;
      }
      if( trackedSet.containsKey( EMPTY_ARRAY ) ) {
        return false;
      }
      return trackedSet.contains( region );
    }

    /**
     * An empty-array set is dangerous for a region only if the region's current value is null and
     * the region is an element of an array that one of the set's tracked regions points to.
     */
    private boolean isDangerousEmptyArrayTrackedSet( TrackedSet trackedSet, Region region )
    {
      if( trackedSet.containsKey( REPORTED ) ) {
        return false;
      }
      if( trackedSet.containsKey( NULL_CHECKERS ) ) {
        return false;
      }
      if( !trackedSet.containsKey( EMPTY_ARRAY ) ) {
        return false;
      }
      Value regValue = USimulationStateReading.getRegionValue( getPath().getSimulationState(), region );
      boolean bIsNull = isNull( regValue );
      if( !bIsNull ) {
        return false;
      }
      return regionIsNotTrackedSubRegionOfTrackedRegion( trackedSet, region );
    }

    /**
     * Returns true when the region is one of the sub-regions of a compound region referenced by
     * any tracked region, and false for an empty set.
     */
    private boolean regionIsNotTrackedSubRegionOfTrackedRegion( TrackedSet trackedSet, Region region )
    {
      for( Region trackedRegion : trackedSet ) {
        CompoundRegion<?> compoundRegion = findCompoundRegion( trackedRegion );
        if( (compoundRegion != null) && regionIsSubRegionOfCompoundRegion( compoundRegion, region ) ) {
          return true;
        }
      }
      return false;
    }

    private boolean regionIsSubRegionOfCompoundRegion( CompoundRegion<?> compoundRegion, Region region )
    {
      for( Region subRegion : compoundRegion.getSubRegions() ) {
        if( subRegion.equals( region ) ) {
          return true;
        }
      }
      return false;
    }

    private CompoundRegion<?> findCompoundRegion( Region arrayRegion )
    {
      // Follows the tracked region's reference to its target, and only a CompoundRegion target
      // gives a result.
      Region refRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), arrayRegion );
      if( refRegion instanceof CompoundRegion ) {
        return (CompoundRegion<?>)refRegion;
      }
      return null;
    }

    //------------------------------------------------------------------------
    // Violation detection
    //------------------------------------------------------------------------


    private void checkSuspiciousRegion( Region region )
    {
      // Used for array elements of arguments, where there may be no expression to name. If no
      // dangerous set applies, a current null value is still reported at the present element
      // without a tracked set.
      Value value = USimulationStateReading.getRegionValue( getPath().getSimulationState(), region );

      TrackedSet trackedSet = getDangerousTrackedSet( region );
      if( (trackedSet != null) && canBeNull( region, getState() ) ) {
        violate( region, trackedSet );
      }
      else if( isNull( value ) ) {
        violate( region, getPath().getLastPathElement(), null );
      }
    }

    private void checkSuspiciousExpression( ISimpleExpression expression, Region region )
    {
      // The same checks as checkSuspiciousRegion, except that the message names the argument
      // expression and the fallback tests the expression rather than the region's value.
      TrackedSet trackedSet = getDangerousTrackedSet( region );
      if( (trackedSet != null) && canBeNull( region, getState() ) ) {
        violate( expression, region, trackedSet );
      }
      else if( isNull( expression ) ) {
        violate( expression, region, getPath().getLastPathElement(), null );
      }
    }


    //------------------------------------------------------------------------
    // Not null acceptors
    //------------------------------------------------------------------------


    private void findAndReportOnNotNullAcceptorParams( MethodEntering methodEntering )
    {
      // On method entry, the arguments that the null-not-acceptors matcher selects are checked for
      // possible null, together with each element of any array they reference.
      AbstractMethodMatcher<ModelMethodDescriptor> originalMatcher = getNullPointerRuleParameters()
          .getNullNotAcceptors();
      UAffectedElement.invokeActionOnAffectedElement( originalMatcher, methodEntering.getMethodCall(),
          getState(), false, new AbstractAffectedElementListener()
          {
            @Override
            public void performAction( ISimpleExpression expression, Region region )
            {
              checkSuspiciousExpression( expression, region );
              // The qualified this is needed because this code runs inside the anonymous listener.
              Region refTarget = USimulationStateReading.getReferenceTarget( NullPointerRuleEnforcerVD.this.getPath()
                  .getSimulationState(), region );
              if( refTarget instanceof ArrayRegion ) {
                checkSubRegions( (ArrayRegion)refTarget );
              }
            }


            private void checkSubRegions( ArrayRegion arrayRegion )
            {
              Collection<Region> subRegions = arrayRegion.getSubRegions();
              for( Region region : subRegions ) {
                checkSuspiciousRegion( region );
              }
            }

          } );
    }

    //------------------------------------------------------------------------
    // Methods that have null checker flavor
    //------------------------------------------------------------------------

    private static final String NULL_CHECKERS = "NULL_CHECKERS";
    /**
     * Role name in a tracked-set pack for the region that receives a null checker's result.
     */
    private static final String NULL_CHECKERS_DEF_VAR = "NULL_CHECKERS_DEF_VAR";
    /**
     * Role name for the argument regions that the checker inspects.
     */
    private static final String NULL_CHECKERS_NULL_SOURCES = "NULL_CHECKERS_NULL_SOURCES";
    /**
     * Key holding the descriptor's checker result, which is later turned into the boolean
     * constraint tested at an if.
     */
    private static final String EXPECTED_VALUE = "EXPECTED_VALUE";

    private void findAndTrackNullCheckedRegions( MethodExit methodExit )
    {
      // Pairs the result variable of a matched null-checker call with its argument regions in a
      // new pack, for use at a later if.
      IMethodCall.Descriptor descriptor = methodExit.getMethodCall().getBinaryDescriptor();
      IModelMethod method = descriptor.getTargetMethod();

      AbstractMethodMatcher<NullCheckerModelMethodDescriptor> nullChecersMatcher = getNullPointerRuleParameters().getNullCheckersMatcher();
      NullCheckerModelMethodDescriptor methodDesc = nullChecersMatcher.getMaskedAssociatedObject(
          method, method.getDeclaringType() );
      // Calls whose method and declaring type give no masked descriptor from the null-checker
      // matcher are ignored.
      if( methodDesc == null ) {
        return;
      }

      PathSimulationState simState = getPath().getSimulationState();

      ILValue defVariable = descriptor.getDefinedVariable();
      Region defVarRegion = (defVariable != null) ? USimulationStateReading.getRegion( simState, defVariable ) : null;
      // A discarded result leaves nothing for a later if to test, so no pack is created.
      if( defVarRegion == null ) {
        return;
      }

      // Arguments with no region are dropped, and a call where none has one creates no pack.
      List<Region> paramRegions = new ArrayList<Region>();
      for( ISimpleExpression expr : descriptor.getParameters() ) {
        Region paramRegion = USimulationStateReading.getRegion( simState, expr );
        if( paramRegion != null ) {
          paramRegions.add( paramRegion );
        }
      }
      if( paramRegions.size() == 0 ) {
        return;
      }

      boolean bExpectedValue = methodDesc.getCheckerResult();

      RuleState.TrackedSetPack trackedSetPack = getState().addNewTrackedSetPack(
          NULL_CHECKERS_DEF_VAR, NULL_CHECKERS_NULL_SOURCES );
      trackedSetPack.addRegion( NULL_CHECKERS_DEF_VAR, defVarRegion );
      trackedSetPack.addRegion( NULL_CHECKERS_NULL_SOURCES,
          paramRegions.toArray( new Region[paramRegions.size()] ) );
      // The NULL_CHECKERS tag excludes both sets from the dangerous-set checks, so they act only
      // as markers.
      trackedSetPack.addEmptyValueToTrackedSet( NULL_CHECKERS_DEF_VAR, NULL_CHECKERS );
      trackedSetPack.addEmptyValueToTrackedSet( NULL_CHECKERS_NULL_SOURCES, NULL_CHECKERS );

      trackedSetPack.addValueToTrackedSet( NULL_CHECKERS_DEF_VAR, EXPECTED_VALUE, bExpectedValue );
    }

    //------------------------------------------------------------------------
    // Not null assertions
    //------------------------------------------------------------------------

    private void checkNotNullAssertion( IPathElement element )
    {
      // Active only when a subclass turns on shouldReportOnNotNullAssertions, since the default
      // returns false. The asserted value is taken from the element just before the flagged
      // assert, which must be a single definition; the first value of its defining expression is
      // checked like an argument.
      RuleState state = getState();
      IControlFlowElement cfgElement = element.getCfgElement();
      if( cfgElement instanceof IAssert ) {
        // only asserts carrying this flag are checked
        if( UCfeFlags.isAnyOf( cfgElement, UCfeFlags.ASSERT_NOT_NULL_METHOD ) ) {
          // This relies on the assert not being the first element of the path, since getPrevious
          // is followed without a check.
          IControlFlowElement prevElement = state.getPath().getLastElementPointer().getPrevious().getPathElement().getCfgElement();
          if( prevElement instanceof ISingleDefinition ) {
            ISimpleExpression expr = ((ISingleDefinition)prevElement).getDefiningExpression().getValues()[0];
            Region region = USimulationStateReading.getRegion( state.getSimulationState(), expr );
            checkSuspiciousExpression( expr, region );
          }
        }
      }
    }


    //------------------------------------------------------------------------
    // Potentially null Returned values
    //------------------------------------------------------------------------


    private void findAndTrackPotentialNullReturnedValue( MethodExit methodExit )
    {
      // The result of a call that matches the null-returners matcher is tracked as a null source
      // on the variable that receives it, and a discarded result tracks nothing.
      IMethodCall.Descriptor descriptor = methodExit.getMethodCall().getBinaryDescriptor();
      AbstractMethodMatcher<ModelMethodDescriptor> nullReturnersMatcher = getNullPointerRuleParameters()
          .getNullReturnersMatcher();

      if( !nullReturnersMatcher.match( descriptor.getTargetMethod() ) ) {
        return;
      }

      PathSimulationState simState = getPath().getSimulationState();

      ILValue defVariable = descriptor.getDefinedVariable();
      Region region = (defVariable != null) ? USimulationStateReading.getRegion( simState, defVariable ) : null;

      if( region != null ) {
        track( region );
      }
    }

    //------------------------------------------------------------------------
    // Checked null sources
    //------------------------------------------------------------------------

    private static final String CHECKED_NULL_SOURCES = "CHECKED_NULL_SOURCES";


    /**
     * True only if every tracked region breaks the constraint, as ULValueConstraint judges, and
     * also true for an empty set; the caller rules out an empty container before calling.
     */
    private boolean allTrackedRegionBrokeConstraint( TrackedSet trackedSet,
        ILValueConstraint constraint )
    {
      for( Region region : trackedSet ) {
        boolean bIsBroken = ULValueConstraint.isConstraintBroken( getState(), region, constraint );
        if( !bIsBroken ) {
          return false;
        }
      }
      return true;
    }

    /**
     * True only if canBeNull holds for every region, and also for an empty set. A false result is
     * what marks a comparison set as checked.
     */
    private boolean trackedSetCanBeSourceOfNull( TrackedSet trackedSet )
    {
      for( Region region : trackedSet ) {
        if( !canBeNull( region, getState() ) ) {
          return false;
        }
      }
      return true;
    }

    /**
     * Returns a null-source set that the if's control value proves has been checked, or null.
     */
    private TrackedSet getSafeTrackedSetBasedOnNullCheckers( ISimpleExpression controlValue )
    {
      PathSimulationState simState = getPath().getSimulationState();
      Region controlValueRegion = USimulationStateReading.getRegion( simState, controlValue );

      // The control value must itself be the result region recorded for a null checker; otherwise
      // no pack matches.
      RuleState.TrackedSetPack trackedSetPack = (controlValueRegion != null) ? getState().getTrackedSetPack(
          NULL_CHECKERS_DEF_VAR, controlValueRegion ) : null;
      if( trackedSetPack == null ) {
        return null;
      }

      TrackedSet tsWithNullCheck = trackedSetPack.getTrackedSet( NULL_CHECKERS_DEF_VAR );
      TrackedSet tsWithNullSources = trackedSetPack.getTrackedSet( NULL_CHECKERS_NULL_SOURCES );
      if( (null == tsWithNullCheck) || (null == tsWithNullSources) || (tsWithNullCheck.getContainer()
          .size() == 0) ) {
        return null;
      }

      if( !tsWithNullCheck.containsKey( EXPECTED_VALUE ) ) {
        return null;
      }

      // The value was stored as a boolean by findAndTrackNullCheckedRegions. For example, a stored
      // true gives IS_TRUE, and if every result region breaks IS_TRUE on this branch, the argument
      // set is returned to be marked checked.
      boolean expectedValue = ((Boolean)tsWithNullCheck.getValue( EXPECTED_VALUE )).booleanValue();
      LValueBooleanConstraint booleanConstraint = expectedValue ? LValueBooleanConstraint.IS_TRUE
          : LValueBooleanConstraint.IS_FALSE;

      if( allTrackedRegionBrokeConstraint( tsWithNullCheck, booleanConstraint ) ) {
        return tsWithNullSources;
      }
      return null;
    }

    /**
     * Acts only right after a branch, when the element before the last is an if.
     */
    private void findAndMarkCheckedNullSources()
    {
      FlowPath path = getPath();
      // Index 1 counted from the end is the element before the last; paths shorter than two
      // elements give null and stop here.
      IPathElement oneBeforeLastPathElement = (path.getSize() >= 2) ? path.getPathElementFromEnd( 1 )
          : null;
      if( !(oneBeforeLastPathElement instanceof IIfStatement) ) {
        return;
      }

      List<TrackedSet> trackedSets = getState().getAllTrackedSetsContainedKeyValue(
          NULL_SOURCES_CAUSE_COMPARISON_TO_NULL );
      // A comparison set is marked checked once some region in it can no longer be null on this
      // branch, as canBeNull judges.
      for( TrackedSet trackedSet : trackedSets ) {
        if( !NullPointerRuleEnforcerVD.this.trackedSetCanBeSourceOfNull( trackedSet ) ) {
          trackedSet.addEmptyValue( CHECKED_NULL_SOURCES );
        }
      }

      ISimpleExpression controlValue = ((IIfStatement)oneBeforeLastPathElement).getControlValue();
      // A null-checker result tested by this if may also clear its argument set.
      TrackedSet tsWithNullSources = getSafeTrackedSetBasedOnNullCheckers( controlValue );
      if( tsWithNullSources != null ) {
        tsWithNullSources.addEmptyValue( CHECKED_NULL_SOURCES );
      }
    }

    //------------------------------------------------------------------------
    // Violation creation
    //------------------------------------------------------------------------

    private static final String CAUSE_POINTER = "CAUSE_POINTER";
    /**
     * Tag added when a set is reported, so the same null source yields at most one violation.
     */
    private static final String REPORTED = "reported";

    /**
     * Returns the element recorded when tracking started, or the last element if none was stored.
     * violate passes it to the replay so that track can match it.
     */
    private IPathElement getOriginalCauseElement( TrackedSet trackedSet )
    {
      Object causeValue = trackedSet.getValue( CAUSE_POINTER );
      if( !(causeValue instanceof IFlowPathElementPointer) ) {
        return getPath().getLastPathElement();
      }

      return ((IFlowPathElementPointer)causeValue).getPathElement();
    }

    /**
     * Picks the element to show as the cause. It prefers the recorded element, or else the first
     * later element with a source location, and falls back to the last path element.
     */
    private IPathElement getCauseElement( TrackedSet trackedSet )
    {
      Object causeValue = trackedSet.getValue( CAUSE_POINTER );
      if( !(causeValue instanceof IFlowPathElementPointer) ) {
        return getPath().getLastPathElement();
      }

      IFlowPathElementPointer causePointerElement = (IFlowPathElementPointer)causeValue;
      if( causePointerElement.getPathElement().getCfgElement().getSourceLocation() != null ) {
        return causePointerElement.getPathElement();
      }

      // Walks forward from the recorded pointer, skipping elements that have no source location.
      for( ; causePointerElement.hasNext(); causePointerElement = causePointerElement.getNext() ) {
        IPathElement causeElement = causePointerElement.getPathElement();
        if( causeElement.getCfgElement().getSourceLocation() != null ) {
          return causeElement;
        }
      }
      return getPath().getLastPathElement();
    }


    private void violate( Region region, TrackedSet trackedSet )
    {
      // The set is tagged REPORTED before reporting, so later dereferences from the same source
      // are not reported again.
      trackedSet.addEmptyValue( REPORTED );

      IPathElement causeElement = getCauseElement( trackedSet );
      violate( region, causeElement, trackedSet );
    }



    private void violate( Region region, IPathElement causeElement, TrackedSet trackedSet )
    {
      // Named from the region, for reports that have no argument expression to name.
      String sExprName = USimulationStateReading.getRegionName( region, getState() );
      violate( sExprName, region, causeElement, trackedSet );
    }

    private void violate( ISimpleExpression expression, Region causeRegion, TrackedSet trackedSet )
    {
      // Used for method-argument checks, where the message shows the argument expression.
      trackedSet.addEmptyValue( REPORTED );

      IPathElement causeElement = getCauseElement( trackedSet );
      violate( expression, causeRegion, causeElement, trackedSet );
    }

    private void violate(
        ISimpleExpression expression,
        Region causeRegion,
        IPathElement causeElement,
        TrackedSet trackedSet )
    {
      // The expression is rendered against the current path, and that text must match the first
      // pass's text for the replay to build a violation.
      String sExprName = UExpressionDumper.getPresentationForExpression( getPath(), expression );
      violate( sExprName, causeRegion, causeElement, trackedSet );
    }


    /**
     * Two modes share this method. On the first violation (presentation tracking off), it records
     * the cause and expression name and re-simulates the whole path from its first element with a
     * fresh detector. While that replay runs, _trackPresentationInfo is non-empty, so the nested
     * detector takes the else branch and only builds the violation with propagation comments. The
     * outer call then reports it, if one was built, and resets the field to _EMPTY.
     */
    private void violate(
        String sExprName,
        Region causeRegion,
        IPathElement causeElement,
        TrackedSet trackedSet )
    {
      if( !shouldTrackPresentation() ) {
        // A fresh instance makes shouldTrackPresentation true for every detector of this enforcer
        // while the replay runs.
        _trackPresentationInfo = new TrackPresentationInfo();
        // With a tracked set, the element where tracking began is recorded, because track compares
        // against exactly that element during the replay.
        _trackPresentationInfo._causeElement = trackedSet == null ? causeElement
            : getOriginalCauseElement( trackedSet );
        _trackPresentationInfo._sExprName = sExprName;

        NullPointerPathSimulator simulator = new NullPointerPathSimulator();
        // The replay starts from the path's first element and is fed the current path's elements,
        // with a new rule state and detector activated on it.
        FlowPath startPath = simulator.createStartingPath( getPath().getFirstPathElement() );
        RuleState ruleState = createRuleState( startPath );
        ViolationDetector detector = new NullPointerRuleEnforcerVD( ruleState );
        simulator.setViolationDetector( detector );
        ruleState.activate( detector );
        simulator.simulate(
            startPath,
            Util.createElements( getPath(), 0, -1 ),
            getPathBuildingEnvironment() );

        // the second simulation may finish without finding a null violation.
        if( _trackPresentationInfo._violation != null ) {
          // The violation built inside the replay is reported here by the outer detector.
          violateAndContinueFlow( _trackPresentationInfo._violation );
        }
        // Resetting to the sentinel turns the first-pass mode back on for the next violation.
        _trackPresentationInfo = TrackPresentationInfo._EMPTY;
      }
      else if( sExprName.equals( _trackPresentationInfo._sExprName ) ) {
        // Only a violation with the same expression name is built. Each later match during the
        // replay overwrites _violation, so the last match is the one reported. The path is cut
        // back to the last element with a source location.
        FlowPath path = getPath().cutPathToLastElementWithSourceLocation();
        FinishedFlowPath finishedFlowPath = new FinishedFlowPath( path.clone() );

        // The first error message pattern is filled with the expression name as argument {0}.
        String sMessage = MessageFormat.format(
            getDescriptor().getErrorMessagePatterns()[0],
            new Object[] { sExprName } );

        // A null cause region gives empty comments rather than failing.
        RegionPropagationComments regComments = (causeRegion != null) ? RegionPropagationComments.build(
            causeRegion,
            getState() ) : RegionPropagationComments.EMPTY;

        _trackPresentationInfo._violation = new NullPointerViolation(
            finishedFlowPath,
            NullPointerRuleEnforcer2.this,
            sMessage,
            causeElement,
            regComments );
      }
    }
  }

  //------------------------------------------------------------------------
  // Virtual methods
  //------------------------------------------------------------------------

  protected abstract boolean canNullCheckCanBeSourceOfNull( IPathElement lastPathElement );

  /**
   * Decides from the rule state whether a region may still hold null. It gates reports and marks
   * comparison sets as checked.
   */
  protected abstract boolean canBeNull( Region region, RuleState state );

  /**
   * By default every assignment of null may start tracking.
   */
  protected boolean assignmentCanBeSourceOfNull( IPathElement element )
  {
    return true;
  }

  /**
   * Called on literals, values and expressions alike to decide whether they stand for null.
   */
  protected abstract boolean isNull( IExpression value );


  protected boolean shouldReportOnNotNullAssertions()
  {
    // Off by default, so checkNotNullAssertion does nothing unless a subclass turns it on.
    return false;
  }

  protected boolean shouldReportOnDereference()
  {
    // On by default, and regionDereferenced returns at once when it is off.
    return true;
  }


  //------------------------------------------------------------------------
  // Nested classes
  //------------------------------------------------------------------------

  private static class TrackPresentationInfo
  {
    /**
     * The element whose tracking started the reported chain; track compares cause pointers with it
     * during the replay.
     */
    private IPathElement _causeElement;
    /**
     * Filled by the replay detector and read by the outer violate once the replay ends.
     */
    private Violation _violation;
    /**
     * Name of the expression from the first pass; only a match builds the violation in the replay.
     */
    private String _sExprName;

    /**
     * Sentinel meaning no replay is running; the shown code writes fields only on instances
     * created in violate, never on this one.
     */
    private final static TrackPresentationInfo _EMPTY = new TrackPresentationInfo();
  }


  //------------------------------------------------------------------------
  // Private data
  //------------------------------------------------------------------------

  private TrackPresentationInfo _trackPresentationInfo = TrackPresentationInfo._EMPTY;

  /**
   * Carries the cause element and propagation comments that getPresentationProvider reads back
   * after the cast.
   */
  private class NullPointerViolation
    extends Violation
  {
    private static final long serialVersionUID = 6277415606176255943L;

    private IPathElement _causeElement;

    private RegionPropagationComments _regComments;

    public NullPointerViolation( FinishedFlowPath path,
        IRuleEnforcer ruleEnforcer,
        String sErrorMessagePattern,
        IPathElement causeElement,
        RegionPropagationComments regComments )
    {
      // The violation is placed at the flow path's violation beginning pointer.
      super(
          path,
          path.getFlowPath().getViolationBeginningPointer(),
          ruleEnforcer,
          sErrorMessagePattern,
          'P' );

      _causeElement = causeElement;
      _regComments = regComments;
    }
  }

}
