/*
 * Reports objects returned by configured initial calls when they are lost before the configured
 * expected calls are made on them. It also reports an initial call whose result is never stored.
 * The violation detector reacts to simulated path elements. After a matching initial call returns,
 * the region its stored result points to is registered in the rule state, which gives that object
 * one tracked set per expected-call matcher. A later matching expected call removes the region
 * from one or all of those sets. When a tracked region is removed, overwritten or assigned while
 * some of its sets still hold it, a violation names the calls still missing.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Rule enforcer which tracks objects returned by initial calls and reports them when they are lost
 * before the expected methods were called on them. A violation is also reported when the result of
 * an initial call is not stored.
 */

public class CreateAndCallRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Matchers for calls whose results start being tracked; they are tried in iteration order, and
   * only the first one that matches is acted on.
   */
  private final Collection<IMethodCallMatcher<? extends Object>> _initialCallsMatchers;
  /**
   * Expected calls; the order of this list fixes each call's offset within every block of tracked
   * sets.
   */
  private final ExpectedCallPointMatcher _expectedCallsMatchers;
  /**
   * When true, an expected call clears only its own set, so each expected call must be seen; when
   * false, any one expected call clears the region from all sets.
   */
  private final boolean _allExpectedCallsNeedToBeReached;

  /**
   * Pairs an expected-call matcher with the name that violation messages show for it.
   */
  public static class MatcherAndMethodName {
    private final String _name;
    private final IMethodCallMatcher<String> _matcher;

    public MatcherAndMethodName( final IMethodCallMatcher<String> matcher, final String name ) {
      _name = name;
      _matcher = matcher;
    }
  }

  /**
   * Combines several matchers with first-match semantics: a call matches if any listed matcher
   * matches, and the associated object is the first non-null one found in list order.
   */
  public static class ExpectedCallPointMatcher implements IMethodCallMatcher<String> {
    private final List<MatcherAndMethodName> _matchers;

    public ExpectedCallPointMatcher( final List<MatcherAndMethodName> matchers ) {
      _matchers = matchers;
    }

    public boolean match( final IMethodCall methodCall, final IModelMethod targetMethod,
      final SimulationState simulationState ) {
      for( final Iterator<MatcherAndMethodName> iter = _matchers.iterator(); iter.hasNext(); ) {
        final MatcherAndMethodName mmn = iter.next();
        if( mmn._matcher.match( methodCall, targetMethod, simulationState ) ) {
          return true;
        }
      }
      return false;
    }

    public boolean match( final IMethodCall methodCall, final IModelMethod targetMethod ) {
      for( final Iterator<MatcherAndMethodName> iter = _matchers.iterator(); iter.hasNext(); ) {
        final MatcherAndMethodName mmn = iter.next();
        if( mmn._matcher.match( methodCall, targetMethod ) ) {
          return true;
        }
      }
      return false;
    }

    public String getAssociatedObject( final IMethodCall methodCall, final IModelMethod targetMethod,
      final SimulationState simulationState ) {
      for( final Iterator<MatcherAndMethodName> iter = _matchers.iterator(); iter.hasNext(); ) {
        final MatcherAndMethodName mmn = iter.next();
        final String result = mmn._matcher.getAssociatedObject( methodCall, targetMethod, simulationState );
        if( result != null ) {
          return result;
        }
      }
      return null;
    }

    public String getAssociatedObject( final IModelMethod targetMethod ) {
      for( final Iterator<MatcherAndMethodName> iter = _matchers.iterator(); iter.hasNext(); ) {
        final MatcherAndMethodName mmn = iter.next();
        final String result = mmn._matcher.getAssociatedObject( targetMethod );
        if( result != null ) {
          return result;
        }
      }
      return null;
    }
  }

  public CreateAndCallRuleEnforcer(
    final ParameterizableMap parameters,
    final IRuleDescriptor descriptor,
    final Collection<IMethodCallMatcher<? extends Object>> initialCallsMatchers,
    final ExpectedCallPointMatcher expectedCallsMatchers,
    final boolean allExpectedCallsNeedToBeReached ) {
    super( parameters, descriptor );
    _initialCallsMatchers = initialCallsMatchers;
    _expectedCallsMatchers = expectedCallsMatchers;
    _allExpectedCallsNeedToBeReached = allExpectedCallsNeedToBeReached;
  }

  protected SimulationBasedRuleEnforcer.RuleState createRuleState(
    final FlowPath startingPath,
    final ITrackedSetFactory trackedSetFactory ) {

    return new CreateAndCallRuleState( startingPath, trackedSetFactory );
  }

  protected ViolationDetector createViolationDetector( final SimulationBasedRuleEnforcer.RuleState state ) {

    return new CreateAndCallViolationDetector( state );
  }

  private class CreateAndCallViolationDetector
    extends
      TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected CreateAndCallViolationDetector( final SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * Entering a binary method is checked before the element is simulated, so argument regions are
     * resolved in the state as it is at the call.
     */
    public boolean preSimulation( final IPathElement element ) {

      if( element instanceof MethodEntering ) {
        checkIfPassedToBinaryMethod( element );
      }

      return super.preSimulation( element );
    }

    private void checkIfPassedToBinaryMethod( final IPathElement element ) {

      final MethodEntering methodEntering = (MethodEntering)element;

      // Only calls into binary targets are inspected; each lvalue used in an argument is resolved
      // to the region it references, and that region is taken out of every tracked set so it no
      // longer yields a loss violation.
      if( methodEntering.getTargetMethod().isBinary() ) {

        final ILValueVisitor visitor = new ILValueVisitor() {

          public void visit( final ILValue parameter ) {

            Region region = USimulationStateReading.getRegion(
              getState().getSimulationState(), parameter );

            if( region != null ) {
              region = USimulationStateReading.getReferenceTarget(
                getState().getSimulationState(), region );

              if( region != null ) {
                for( TrackedSet trackedSet : getState().getTrackedSetsArrayList() ) {
                  trackedSet.remove( region );
                }
              }
            }
          }
        };

        for( ISimpleExpression param : methodEntering.getMethodCall().getParameters() ) {
          param.visitAllLValues( visitor );
        }
      }
    }

    /**
     * Only method exits are handled, and an exit that is consumed as an initial call is not also
     * checked as an expected call.
     */
    public void postSimulation( final IPathElement element ) {

      if( element instanceof MethodExit ) {
        final MethodExit methodExit = (MethodExit)element;

        if( handleInitialMethodCall( methodExit ) ) {
          return;
        }

        handleSecondMethodCall( methodExit );
      }
    }

    private void handleSecondMethodCall( final MethodExit methodExit ) {

      final int matchersSize = _expectedCallsMatchers._matchers.size();

      for( int matcherIndex = 0; matcherIndex < matchersSize; ++matcherIndex ) {

        final MatcherAndMethodName mmn = _expectedCallsMatchers._matchers.get( matcherIndex );

        // Only the first expected matcher that matches is used; the break below ends the loop even
        // when the call target does not resolve to a region.
        if( !mmn._matcher.match(
          methodExit.getMethodCall(), methodExit.getTargetMethod(), getState().getSimulationState() ) ) {
          continue;
        }

        ITyped typed = methodExit.getMethodCall().getTargetObject();
        // For a call on a field, the field's owning pointer is resolved instead, the same
        // resolution that registration uses when a result is stored in a field.
        if( typed instanceof FieldAccess) {
          typed = ((FieldAccess) typed).getPointerDeref().getPointer();
        }
        if( typed instanceof ILValue) {
          final ILValue callTarget = (ILValue) typed;
          Region region = USimulationStateReading.getRegion( getState().getSimulationState(), callTarget );
          region = USimulationStateReading.getReferenceTarget( getState().getSimulationState(), region );
          if( region != null ) {

            if( _allExpectedCallsNeedToBeReached ) {
              // Sets are laid out in blocks of matchersSize, one block per tracked object, so
              // stepping by matchersSize from matcherIndex visits this call's set in each block.
              // Example: with 3 expected calls and 2 tracked objects, matcher 1 clears sets 1 and
              // 4.
              for( int index = matcherIndex; index < getState().getTrackedSetsArrayList()
                .size(); index +=
                matchersSize ) {
                final TrackedSet trackedSet = getState().getTrackedSetsArrayList().get( index );
                trackedSet.remove( region );
              }
            }
            else {
              for( TrackedSet trackedSet : getState().getTrackedSetsArrayList() ) {
                trackedSet.remove( region );
              }
            }
          }
        }
        break;
      }
    }

    /**
     * Returns true when the exit is consumed as an initial call, either by reporting an unstored
     * result or by registering a stored one. A result stored in a parameter returns false, as does
     * an unstored result from a call that declares thrown types, so the exit is still checked as
     * an expected call.
     */
    private boolean handleInitialMethodCall( final MethodExit methodExit ) {

      final CreateAndCallRuleState ruleState = (CreateAndCallRuleState)getState();

      for( Iterator<IMethodCallMatcher<? extends Object>> iter = _initialCallsMatchers.iterator(); iter.hasNext(); ) {

        final IMethodCallMatcher<? extends Object> matcher = iter.next();

        if( !matcher.match(
          methodExit.getMethodCall(), methodExit.getTargetMethod(), ruleState.getSimulationState() ) ) {
          continue;
        }

        ILValue definedVariable = methodExit.getDefinedVariable();
        // A missing defined variable and a call flagged as having its return value unused both
        // count as a result that is not stored.
        if( definedVariable == null || UCfeFlags.testFlag( methodExit.getMethodCall(), UCfeFlags.RETURN_VALUE_UNUSED ) ) {

          // the created object is not stored; report it unless the call declares thrown types
          final boolean isSignificant = methodExit.getThrownTypes().length == 0;
          if( isSignificant ) {
            // The call's source on one line, without a trailing semicolon and shortened by
            // SourceUtil, becomes the first message argument.
            String sPresentation =
              SourceUtil.getSourceInOneLine( methodExit.getMethodCall().getSourceLocation() );
            if( sPresentation.endsWith( ";" ) ) {
              sPresentation = sPresentation.substring( 0, sPresentation.length() - 1 );
            }
            sPresentation = SourceUtil.shortenIfLong( sPresentation, 60, 20 );
            final StringBuilder callsPresentation = new StringBuilder();
            for( final Iterator<MatcherAndMethodName> iter2 = _expectedCallsMatchers._matchers.iterator(); iter2
              .hasNext(); ) {
              final MatcherAndMethodName mmn = iter2.next();
              callsPresentation.append( mmn._name );
              callsPresentation.append( ", " );
            }
            // Drops the final separator; names "a" and "b" give "a, b, ", which becomes "a, b".
            callsPresentation.delete( callsPresentation.length() - 2, callsPresentation.length() );
            final String msg =
              UFormat
                .format(
                  getDescriptor().getErrorMessagePatterns()[_expectedCallsMatchers._matchers.size() > 1
                    ? 0
                    : 1], new Object[] { sPresentation, callsPresentation.toString() } );
            // The violation is placed at the last element of the current path.
            final int violationElementIndex = getPath().getSize() - 1;
            violateAndContinueFlow( msg, violationElementIndex );
            return true;
          }
        }
        else if( !( definedVariable instanceof Parameter) ) {
          // Reached only for a result stored somewhere other than a parameter; a store into a
          // field is tracked through the field's owning pointer.
          if( definedVariable instanceof FieldAccess) {
            definedVariable = ((FieldAccess) definedVariable).getPointerDeref().getPointer();
          }
          final Region region = USimulationStateReading.getRegion(
            ruleState.getSimulationState(), definedVariable );
          final Region dereferencedRegion = USimulationStateReading.getReferenceTarget(
            ruleState.getSimulationState(), region );

          // If the stored variable references no region, nothing is tracked, but the exit still
          // counts as handled.
          if( dereferencedRegion != null ) {
            ruleState.addTracked( dereferencedRegion,
              UExpressionDumper.getPresentationForExpression( getPath(), definedVariable ) );
          }
          return true;
        }
        // A matched initial call that falls through here stops the search, so later initial
        // matchers are not tried.
        break;
      }

      return false;
    }

    /**
     * Scans every complete block of tracked sets and, for each tracked object whose sets still
     * contain the region, reports the names of the expected calls not yet seen. index /
     * matchersSize gives the object's slot in the presentation and element lists; with 2 expected
     * calls, the block starting at set 4 belongs to object 2.
     */
    private void checkRegionLost( final Region regionToCheck ) {

      final CreateAndCallRuleState ruleState = (CreateAndCallRuleState)getState();
      final int matchersSize = _expectedCallsMatchers._matchers.size();

      for( int index = 0; ( index + matchersSize ) <= getState().getTrackedSetsArrayList()
        .size(); index += matchersSize ) {

        final List<String> toBeCalledPresentations = new ArrayList<String>();

        for( int j = index; j < index + matchersSize; ++j ) {
          final TrackedSet trackedSet = getState().getTrackedSetsArrayList().get( j );
          if( trackedSet.contains( regionToCheck ) ) {
            toBeCalledPresentations
              .add( ( _expectedCallsMatchers._matchers.get( j - index ) )._name );
          }
        }

        if( toBeCalledPresentations.size() > 0 ) {
          final StringBuilder callsPresentation = new StringBuilder();
          for( final Iterator<String> iter2 = toBeCalledPresentations.iterator(); iter2.hasNext(); ) {
            final String callPresentation = iter2.next();
            callsPresentation.append( callPresentation );
            callsPresentation.append( ", " );
          }
          callsPresentation.delete( callsPresentation.length() - 2, callsPresentation.length() );
          final String msg =
            UFormat.format( getDescriptor().getErrorMessagePatterns()[toBeCalledPresentations.size()
              > 1
                ? 0
                : 1],
              new Object[] { ruleState._sPresentations.get( index / matchersSize ),
                callsPresentation.toString() } );
          final int violationElementIndex = ruleState._noOfOmittedElements.get( index / matchersSize );
          violateAndContinueFlow( msg, violationElementIndex );
        }
      }
    }

    public void regionRemoval( final Region region ) {

      // Loss is checked before the inherited handling runs; the region hooks below follow the same
      // order.
      checkRegionLost( region );
      super.regionRemoval( region );
    }

    public void regionCopy( final Region srcRegion, final Region dstRegion ) {

      // For a copy, the destination is the region being overwritten, so it is the one checked.
      checkRegionLost( dstRegion );
      super.regionCopy( srcRegion, dstRegion );
    }

    public void assignmentInLoopFound(
      final Region lvalRegion,
      final UnknownDependencyInLoop dependency,
      final boolean simpleAssignment ) {

      checkRegionLost( lvalRegion );
      super.assignmentInLoopFound( lvalRegion, dependency, simpleAssignment );
    }

    public void formulaFactFound( final Region lvalRegion, final Formula formula ) {

      checkRegionLost( lvalRegion );
      super.formulaFactFound( lvalRegion, formula );
    }

    public void regionAssignment(
      final Region lvalRegion,
      final Value value,
      final RegionAssignmentInfo additionalInfo ) {

      checkRegionLost( lvalRegion );
      super.regionAssignment( lvalRegion, value, additionalInfo );
    }
  };

  /**
   * Per-path state; entry i of each list describes the tracked object whose sets form block i.
   */
  public class CreateAndCallRuleState extends SimulationBasedRuleEnforcer.RuleState {

    private List<String> _sPresentations;
    private List<Integer> _noOfOmittedElements;

    public CreateAndCallRuleState(
      final FlowPath path,
      final ITrackedSetFactory trackedSetFactory ) {

      super( path, trackedSetFactory );
      _sPresentations = new ArrayList<String>();
      _noOfOmittedElements = new ArrayList<Integer>();
    }

    private void addTracked( final Region region, final String sPresentation ) {

      // Grows the tracked-set list to hold a new block for this object, then adds the region to
      // every set in the block, so every expected call starts out outstanding. Example: with 2
      // expected calls, the third object gets index 2 and sets 4 and 5.
      final int index = _noOfOmittedElements.size();
      final int matchersSize = _expectedCallsMatchers._matchers.size();

      while( getTrackedSetsArrayList().size() < ( index + 1 ) * matchersSize ) {
        addNewTrackedSet();
      }

      for( int i = index * matchersSize; i < ( index + 1 ) * matchersSize; ++i ) {
        final TrackedSet trackedSet = getTrackedSetsArrayList().get( i );
        trackedSet.add( region );
      }

      _sPresentations.add( sPresentation );
      // The current last path element is stored as the point to report if this object is later
      // lost.
      _noOfOmittedElements.add( getPath().getSize() - 1 );
    }

    public IDeepCloneable deepClone( final IdentityHashMap clones ) throws CloneNotSupportedException {

      // Both lists are copied into new lists, so tracking added on one branch's clone does not
      // appear in the other branch's state.
      final CreateAndCallRuleState clone = (CreateAndCallRuleState)super.deepClone( clones );
      clone._sPresentations = new ArrayList<String>();
      clone._sPresentations.addAll( _sPresentations );
      clone._noOfOmittedElements = new ArrayList<Integer>();
      clone._noOfOmittedElements.addAll( _noOfOmittedElements );

      return clone;
    }
  }
}
