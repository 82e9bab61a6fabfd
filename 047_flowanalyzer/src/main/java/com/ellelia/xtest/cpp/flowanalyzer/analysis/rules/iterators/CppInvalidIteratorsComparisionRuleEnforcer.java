/*
 * Reports comparisons between C++ iterators, and iterator differences through operator-, where the
 * two iterators may belong to different standard containers. It does this by simulating each flow
 * path backwards from the comparison call. The matcher turns a comparison operator call into two
 * tracked iterator regions. Walking back, the detector finds the call that defined each tracked
 * iterator and, when that call's target object has a standard container type, tracks the
 * container's region. After each simulated element the two container sets are compared: a shared
 * region or identical container text marks one container, otherwise the shortest candidate path is
 * kept. postBuildPaths reports the kept candidate unless same-container evidence was seen, then
 * resets the shared fields.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.iterators;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppBasePointerGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule enforcer that traverse path backwards.
 * For detecting invalid iterators comparison (when compared elements
 * can be from different containers) need to track two containers.
 * Tracking container variables and variables that is comparation targets.
 * Tracking containers in _trackedSetMemory found when targetObject is init.
 */
public class CppInvalidIteratorsComparisionRuleEnforcer
    extends BackwardSimulationBasedRuleEnforcer
{

  //List of available comparision operators
  public static final String[] _COMPARISION_OPERATORS = new String[] { "operator>",
                                                                       "operator<",
                                                                       "operator>=",
                                                                       "operator<=",
                                                                       "operator==",
                                                                       "operator!=",
                                                                       "operator-" };

  /**
   * Set form of the operator names, looked up by exact method name in preInitialization.
   */
  public static final HashSet<String> _CPP_COMPARISION_OPERATORS_SET = new HashSet<String>(
                                                                                            Arrays.asList( _COMPARISION_OPERATORS ) );

  //Pattern for matching containers types
  public static final Pattern _CPP_CONTAINERS_TYPES_PATTERN = Pattern.compile( "std::(__[0-9]*::)?(__cxx11::)?(list|map|multimap|set|multiset|deque|vector)" );

  /**
   * Keys for the four tracked sets, in the same order as the index constants below: the two
   * iterator sets first, then their two container sets.
   */
  protected static final String[] TRACKED_SET_KEYS = { "leftIteratorRegion", "rightIteratorRegion", "leftIteratorContainer", "rightIteratorContainer" };

  /**
   * The index of the region which is the left part of the comparision operator.
   */
  public static final int LEFT_ITERATOR_REGION_INDEX = 0;

  /**
   * The index of the region which is the right part of the comparision operator.
   */
  public static final int RIGHT_ITERATOR_REGION_INDEX = 1;

  /**
   * Offset between an iterator region index and the index of its container.
   */
  public static final int ITERATOR_TRANSITION_INDEX = 2;

  /**
   * The index of the base container which is the left part of the comparision operator.
   */
  public static final int LEFT_ITERATOR_CONTAINER_INDEX = 2;

  /**
   * The index of the base container which is the right part of the comparision operator.
   */
  public static final int RIGHT_ITERATOR_CONTAINER_INDEX = 3;

  /**
   * Size of _asMessages and of _trackedSetMemory; it equals the number of keys in
   * TRACKED_SET_KEYS.
   */
  public static final int NUMBER_OF_USED_TRACKED_SETS = 4;

  /**
   * Held by the enforcer, so every rule state of a build shares it: once any state shows both
   * iterators come from one container, it stays true until postBuildPaths and suppresses the
   * report for the whole build, even though candidates may still be recorded after it is set.
   */
  public boolean _bSameContainerStateReached = false;

  /**
   * Returned by getDescriptor; its first error message pattern is used to format the violation
   * text.
   */
  private final IRuleDescriptor _descriptor;

  // Current information about potential invalid iterator comparision.
  public String _sViolationMessage = "";
  /**
   * Together with _sViolationMessage, holds the best candidate of the current build across all
   * states; the detector replaces it only with a strictly shorter path, and postBuildPaths reports
   * and clears it.
   */
  public FinishedFlowPath _violationFlowPath = null;

  // Only parameterizable constructor is needed.
  CppInvalidIteratorsComparisionRuleEnforcer( ParameterizableMap parameters,
                                              IRuleDescriptor descriptor,
                                              InputStream[] modelUrls )
  {
    super( parameters );
    _descriptor = descriptor;
  }

  /**
   * Adds the region both to the live tracked set and to the state's memory set with the same
   * index; the memory sets are only ever added to, so they keep every region recorded on the path.
   */
  public static void addTracked( CppInvalidIteratorComparisionRuleState state,
                                 Region region,
                                 int trackedSetNumber )
  {
    state.getTrackedSetsArrayList().get( trackedSetNumber ).add( region );
    state._trackedSetMemory.get( trackedSetNumber ).add( region );
  }

  /**
   * Each path gets a state carrying the message and memory arrays that the matcher and detector
   * below cast to and use.
   */
  @Override
  protected RuleState createRuleState( FlowPath startingPath,
                                       ITrackedSetFactory trackedSetFactory )
  {
    return new CppInvalidIteratorComparisionRuleState( startingPath, trackedSetFactory );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state )
  {
    return new CppInvalidIteratorsComparisionMatcher( state );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state )
  {
    return new CppInvalidIteratorsComparisionViolationDetector( state );
  }

  @Override
  public IRuleDescriptor getDescriptor()
  {
    return _descriptor;
  }

  /**
   * The provider is built on the violation's own finished path, so element positions are judged
   * within that path.
   */
  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation )
  {
    return new CppInvalidIteratorsPresentationProvider( violation.getPath() );
  }

  @Override
  protected String[] getTrackedSetsKeys()
  {
    return TRACKED_SET_KEYS;
  }

  /**
   * Runs after the paths of a build: a stored candidate is reported, starting from its path's
   * violation beginning pointer, only when no state reached same-container evidence. All three
   * shared fields are reset before the base class runs, so the next build starts with no candidate
   * and the flag cleared.
   */
  @Override
  protected void postBuildPaths()
  {
    if( _violationFlowPath != null && !_bSameContainerStateReached ) {
      Violation violation = new Violation( _violationFlowPath, _violationFlowPath.getFlowPath().getViolationBeginningPointer(), this, _sViolationMessage, 'P' );
      reportViolation( violation );
    }
    _bSameContainerStateReached = false;
    _violationFlowPath = null;
    _sViolationMessage = "";
    super.postBuildPaths();
  }

  /**
   * Per-path state; _asMessages holds the expression shown for each tracked set index, and
   * _trackedSetMemory holds, per index, the regions recorded so far.
   */
  class CppInvalidIteratorComparisionRuleState extends BackwardRuleState
  {

    /**
     * Indexed like the tracked sets: entries 0 and 1 are filled by the matcher with the iterator
     * operands, entries 2 and 3 by the detector with the target objects of the calls that defined
     * those iterators.
     */
    IExpression[] _asMessages = new IExpression[NUMBER_OF_USED_TRACKED_SETS];
    ArrayList<HashSet<Region>> _trackedSetMemory;

    public CppInvalidIteratorComparisionRuleState( final FlowPath path,
                                                   final ITrackedSetFactory factory )
    {
      super( path, factory );
      _trackedSetMemory = new ArrayList<HashSet<Region>>();
      // One memory set per tracked set index, all starting empty.
      for( int i = 0; i < NUMBER_OF_USED_TRACKED_SETS; i++ ) {
        _trackedSetMemory.add( new HashSet<Region>() );
      }
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones )
      throws CloneNotSupportedException
    {
      // The message array is copied shallowly, so expressions are shared, while each memory set is
      // cloned into a new set, so regions added on one branch after the split do not appear in the
      // other.
      CppInvalidIteratorComparisionRuleState clone = (CppInvalidIteratorComparisionRuleState)super.deepClone( clones );
      clone._asMessages = _asMessages.clone();
      clone._trackedSetMemory = new ArrayList<HashSet<Region>>();
      for( int i = 0; i < NUMBER_OF_USED_TRACKED_SETS; i++ ) {
        clone._trackedSetMemory.add( (HashSet<Region>)_trackedSetMemory.get( i ).clone() );
      }

      return clone;
    }

    /**
     * Leading ampersands are removed one at a time, so a dumped text such as "&&it" becomes "it";
     * the result feeds the message and the same-container text test.
     */
    private String getPresentationForExpression( final IExpression expression )
    {
      String sExpression = UExpressionDumper.getPresentationForExpression( getPath(), expression );
      while( sExpression.startsWith( "&" ) ) {
        sExpression = sExpression.substring( 1 );
      }
      return sExpression;
    }

    @Override
    public String toString()
    {
      // Appends the two container memory sets to the base description.
      StringBuilder stringBuilder = new StringBuilder( super.toString() );
      stringBuilder.append( '\n' );
      stringBuilder.append( "Left container regions: " );
      stringBuilder.append( _trackedSetMemory.get( LEFT_ITERATOR_CONTAINER_INDEX ) );
      stringBuilder.append( '\n' );
      stringBuilder.append( "Right container regions: " );
      stringBuilder.append( _trackedSetMemory.get( RIGHT_ITERATOR_CONTAINER_INDEX ) );
      stringBuilder.append( '\n' );
      return stringBuilder.toString();
    }

  }

  /**
   * Only method entries can be suspicious points; the matcher narrows them further by operator
   * name.
   */
  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element )
  {
    return element instanceof MethodEntering;
  }

  // The instruction is looking for comparision operators so after calling each operator
  // need to add those parameters to tracked sets
  public class CppInvalidIteratorsComparisionMatcher
    extends BackwardSuspiciousPointMatcher
  {

    public CppInvalidIteratorsComparisionMatcher( final RuleState state )
    {
      super( state );
    }

    /**
     * Expressions that are not lvalues are skipped and leave their set unchanged. For a scalar
     * region the reference target is used when one can be resolved, so an iterator held by
     * reference tracks the object it refers to. The expression is remembered for the message under
     * the same index.
     */
    private void addTracked( final ISimpleExpression expression,
                             final int trackedSetNumber )
    {
      if( !(expression instanceof ILValue) ) {
        return;
      }
      CppInvalidIteratorComparisionRuleState state = (CppInvalidIteratorComparisionRuleState)getState();
      ISimulationContext context = state.getSimulationContext();
      Region region = USimulationState.getRegion( context, (ILValue)expression );
      if( region instanceof ScalarRegion ) {
        region = USimulationState.getReferenceTargetIfCan( (ScalarRegion)region, context );
      }
      CppInvalidIteratorsComparisionRuleEnforcer.addTracked( state, region, trackedSetNumber );
      state._asMessages[trackedSetNumber] = expression;
    }

    @Override
    public void preInitialization( final IPathElement element )
    {
      if( element instanceof MethodEntering ) {
        CppInvalidIteratorComparisionRuleState state = (CppInvalidIteratorComparisionRuleState)getState();

        IMethodCall methodCall = ((MethodEntering)element).getMethodCall();
        String sMethodName = methodCall.getTargetMethod().getName();
        // A member operator has the left iterator as its target object and one parameter; a free
        // operator takes both iterators as two parameters. Calls of any other shape add nothing.
        if( _CPP_COMPARISION_OPERATORS_SET.contains( sMethodName ) ) {
          ITyped targetObject = methodCall.getTargetObject();
          ISimpleExpression[] sParameterExpressions = methodCall.getParameters();
          if( targetObject != null && sParameterExpressions.length == 1 ) {
            addTracked( targetObject, LEFT_ITERATOR_REGION_INDEX );
            addTracked( sParameterExpressions[0], RIGHT_ITERATOR_REGION_INDEX );
          }
          //comparision between static operators implementation
          else if( sParameterExpressions.length == 2 ) {
            addTracked( sParameterExpressions[0], LEFT_ITERATOR_REGION_INDEX );
            addTracked( sParameterExpressions[1], RIGHT_ITERATOR_REGION_INDEX );
          }
        }

        // Violation search starts only when both operand sets are non-empty. This test runs for
        // every method entry, not only comparison operators, and reads the live tracked sets.
        if( !state.getTrackedSetsArrayList().get( LEFT_ITERATOR_REGION_INDEX ).isEmpty() &&
            !state.getTrackedSetsArrayList().get( RIGHT_ITERATOR_REGION_INDEX ).isEmpty() )
          state.activateViolationSearch();
      }
    }
  }

  // Provider needs to be set to open window for violations found.
  public class CppInvalidIteratorsPresentationProvider
    extends AbstractPresentationProvider
  {

    public CppInvalidIteratorsPresentationProvider( final FinishedFlowPath path )
    {
      super( path );
    }

    /**
     * Presentation depends only on position: the first element gets C, or CP when it is also the
     * last, the last gets P, and every other element gets N.
     */
    @Override
    public ElementPresentation getPresentation( final IFlowPathElementPointer pathElement )
    {
      if( !pathElement.hasPrevious() ) {
        if( !pathElement.hasNext() ) {
          return new ElementPresentation( "CP", "" );
        }

        return new ElementPresentation( "C", "" );

      }
      else if( !pathElement.hasNext() ) {
        return new ElementPresentation( "P", "" ); // comparison

      }
      else {
        return new ElementPresentation( "N", "" ); // Normal
      }
    }

    @Override
    protected void calculatePresentations0()
      throws PresentationException
    {
      // DO NOTHING
    }
  }

  /**
   * Driven by the backward simulation: preSimulation learns container regions from calls that
   * defined a tracked iterator, then both hooks merge the container sets into memory, evaluate the
   * violation and may end the analysis.
   */
  public class CppInvalidIteratorsComparisionViolationDetector
    extends BackwardViolationDetector
  {

    protected CppInvalidIteratorsComparisionViolationDetector( RuleState state )
    {
      super( state );
    }

    /**
     * Does nothing until both container memory sets hold a region. A region found in both sets
     * sets the shared flag and asks to finish building this path. The candidate path and message
     * are still built afterwards, and postBuildPaths drops them because of the flag.
     */
    public void checkViolationCondition( final CppInvalidIteratorComparisionRuleState state )
    {
      HashSet<Region> leftContainerRegions = state._trackedSetMemory.get( LEFT_ITERATOR_CONTAINER_INDEX );
      HashSet<Region> rightContainerRegions = state._trackedSetMemory.get( RIGHT_ITERATOR_CONTAINER_INDEX );
      if( leftContainerRegions.isEmpty() || rightContainerRegions.isEmpty() ) {
        return;
      }

      for( Iterator iterator = leftContainerRegions.iterator(); iterator.hasNext(); ) {
        Region element = (Region)iterator.next();

        if( rightContainerRegions.contains( element ) ) {
          _bSameContainerStateReached = true;
          getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH_BUILDING );
        }
      }

      // The candidate is built from a clone of the state's current path, whether or not one
      // container was found above.
      FinishedFlowPath newViolationFlowPath = new FinishedFlowPath( state.getPath().clone() );

      String sLeftIteratorMessage = state.getPresentationForExpression( state._asMessages[LEFT_ITERATOR_REGION_INDEX] );
      String sRightIteratorMessage = state.getPresentationForExpression( state._asMessages[RIGHT_ITERATOR_REGION_INDEX] );
      String sLeftContainerMessage = state.getPresentationForExpression( state._asMessages[LEFT_ITERATOR_CONTAINER_INDEX] );
      String sRightContainerMessage = state.getPresentationForExpression( state._asMessages[RIGHT_ITERATOR_CONTAINER_INDEX] );

      //Regional container analysi may not detect that one container region is the same as the second region.
      if( sLeftContainerMessage.equals( sRightContainerMessage ) ) {
        _bSameContainerStateReached = true;
        getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH_BUILDING );
      }

      //If there are few candidates for the violation choose one with the shortest flow path.
      if( _violationFlowPath == null ||
          _violationFlowPath.getFlowPath().getSize() > newViolationFlowPath.getFlowPath().getSize() ) {

        _violationFlowPath = newViolationFlowPath;
        _sViolationMessage = UFormat.format( state.getEnforcer().getDescriptor().getErrorMessagePatterns()[0], new Object[] {
                                             sLeftIteratorMessage, sRightIteratorMessage,
                                             sLeftContainerMessage, sRightContainerMessage } );

      }
    }

    /**
     * Copies only container tracked sets, indices 2 and 3, into memory, so memory for the iterator
     * indices holds only what addTracked recorded; because memory only grows, a container once
     * seen keeps counting in the check.
     */
    private void copyInformationsFromTrackedSetsToStateMemory( CppInvalidIteratorComparisionRuleState state )
    {
      for( int i = 2; i < 4; i++ ) {
        TrackedSet trackedSet = state.getTrackedSetsArrayList().get( i );
        HashSet<Region> stateMemory = state._trackedSetMemory.get( i );
        for( Iterator regionIt = trackedSet.iterator(); regionIt.hasNext(); ) {
          Region region = (Region)regionIt.next();
          stateMemory.add( region );
        }
      }
    }

    @Override
    public void postSimulation( final IPathElement element )
    {
      // Same merge, check and stop sequence as at the end of preSimulation, repeated after the
      // element is simulated so regions in the container tracked sets at that point are also
      // merged and checked.
      CppInvalidIteratorComparisionRuleState state = (CppInvalidIteratorComparisionRuleState)getState();
      copyInformationsFromTrackedSetsToStateMemory( state );
      checkViolationCondition( state );
      stopAnalysisIfNeeded( state );
    }

    @Override
    public boolean preSimulation( final IPathElement element )
    {
      CppInvalidIteratorComparisionRuleState state = (CppInvalidIteratorComparisionRuleState)getState();
      ISimulationContext context = state.getSimulationContext();
      // Only a method exit whose defined variable has a tracked iterator region is examined
      // further; for a call such as it = v.begin() with the region of it tracked on the left, the
      // target object v becomes the left container candidate.
      if( element instanceof MethodExit ) {
        MethodExit methodExit = (MethodExit)element;
        ILValue definedVariable = methodExit.getDefinedVariable();
        if( definedVariable == null ) {
          return super.preSimulation( element );
        }
        Region definedVariableRegion = USimulationState.getRegion( context, definedVariable );

        int iTrackedSetNumber = -1;
        // The left set is checked first, so a region tracked on both sides, as when an iterator is
        // compared with itself, only gets a left container.
        if( state.getTrackedSetsArrayList().get( LEFT_ITERATOR_REGION_INDEX ).contains( definedVariableRegion ) ) {
          iTrackedSetNumber = LEFT_ITERATOR_REGION_INDEX;
        }
        else if( state.getTrackedSetsArrayList().get( RIGHT_ITERATOR_REGION_INDEX ).contains( definedVariableRegion ) ) {
          iTrackedSetNumber = RIGHT_ITERATOR_REGION_INDEX;
        }
        if( iTrackedSetNumber == -1 ) {
          return super.preSimulation( element );
        }
        ITyped targetObject = methodExit.getMethodCall().getTargetObject();
        // Calls whose target object is not an lvalue, including calls with no target object,
        // contribute no container.
        if( !(targetObject instanceof ILValue) ) {
          return super.preSimulation( element );
        }
        if( targetObject != null ) {
          String sTargetTypeName = null;
          IModelGeneralType targetObjectType = targetObject.getType();
          // The container message is recorded before the type test, so it is set even when the
          // target type is not a standard container.
          if( iTrackedSetNumber == LEFT_ITERATOR_REGION_INDEX ) {
            state._asMessages[LEFT_ITERATOR_CONTAINER_INDEX] = targetObject;
          }
          else if( iTrackedSetNumber == RIGHT_ITERATOR_REGION_INDEX ) {
            state._asMessages[RIGHT_ITERATOR_CONTAINER_INDEX] = targetObject;
          }

          // For a pointer-typed target the pointed-to type is checked, so a call through a pointer
          // to a container counts like a call on the container; typedefs, volatile, const and
          // atomic are stripped before the name is taken.
          if( targetObjectType instanceof CppBasePointerGeneralType ) {
            IModelGeneralType elementType = targetObjectType.getElementType();
            if( elementType != null ) {
              sTargetTypeName = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( elementType ).getName();
            }
          }
          else {
            sTargetTypeName = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( targetObjectType ).getName();
          }

          // The whole name must match: std::vector, std::__1::vector and std::__cxx11::list match,
          // while std::array does not; a missing type name is matched as an empty string and
          // fails.
          Matcher matcher = _CPP_CONTAINERS_TYPES_PATTERN.matcher( sTargetTypeName == null ? "" : sTargetTypeName );
          if( matcher.matches() ) {
            Region containerRegion = USimulationState.getRegion( context, (ILValue)targetObject );
            // As in the matcher, a scalar region is replaced by its reference target when one can
            // be resolved.
            if( containerRegion instanceof ScalarRegion ) {
              containerRegion = USimulationState.getReferenceTargetIfCan( (ScalarRegion)containerRegion, context );
            }
            // The container goes into the set two above the iterator's index, the
            // ITERATOR_TRANSITION_INDEX offset: left iterator 0 gives container set 2, right
            // iterator 1 gives set 3.
            CppInvalidIteratorsComparisionRuleEnforcer.addTracked( state, containerRegion, iTrackedSetNumber + 2 );
          }
        }
      }

      // Runs for every element, not only method exits, so memory and the checks stay current along
      // the whole backward walk.
      copyInformationsFromTrackedSetsToStateMemory( state );
      checkViolationCondition( state );
      stopAnalysisIfNeeded( state );
      return super.preSimulation( element );
    }

    /**
     * Requests FINISH only when both iterator tracked sets are empty and neither container memory
     * set holds any region; once either container is known, this method never ends the analysis.
     */
    private void stopAnalysisIfNeeded( CppInvalidIteratorComparisionRuleState state )
    {
      TrackedSet leftRegionTrackedSet = state.getTrackedSetsArrayList().get( LEFT_ITERATOR_REGION_INDEX );
      TrackedSet rightRegionTrackedSet = state.getTrackedSetsArrayList().get( RIGHT_ITERATOR_REGION_INDEX );
      if( leftRegionTrackedSet.isEmpty() && state._trackedSetMemory.get( RIGHT_ITERATOR_CONTAINER_INDEX ).isEmpty() &&
          rightRegionTrackedSet.isEmpty() && state._trackedSetMemory.get( LEFT_ITERATOR_CONTAINER_INDEX ).isEmpty() ) {
        getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
      }
    }
  }
}
