/*
 * Records the state transitions applied along a simulated path and can later replay them in the
 * same order. The container works in one of two modes, chosen by _iterator. In accumulation mode
 * each branch call applies the first given transition and stores it, and hands any further
 * transitions to the rule listener as extra branches. After switchToExecutionMode, each branch
 * call ignores its arguments and replays the next stored transition. Once the last one is
 * replayed, the container drops back to accumulation mode.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.AddPathInstruction;

import java.io.Serializable;
import java.util.LinkedList;

/*
 * A collection of transitions that need to be applied to the state
 * in order to continue the path simulation.<br>
 */
public final class StateTransitions implements Cloneable, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Transitions in the order they were applied; execution mode reads them by index.
   */
  private LinkedList<IStateTransition> _transitions = new LinkedList<IStateTransition>();
  /**
   * _NO_NEXT_ELEMENT means accumulation mode; any other value is the index of the next stored
   * transition to replay.
   */
  private int _iterator = _NO_NEXT_ELEMENT;
  /**
   * Passed to each AddPathInstruction created when a call yields more than one transition.
   */
  private boolean _unshareAtBraching = false;
  private static final int _NO_NEXT_ELEMENT = -1;

  /**
   * Applies the <code>transition</code> to the specified <code>state</code>
   * and adds it to this container.
   * @param transition transition definition.
   * @param state the state the transition is applied to.
   */
  public void applyTransition( IStateTransition transition,
                               SimulationBasedRuleEnforcer.RuleState state ) {
    transition.apply( state );
    _transitions.addLast( transition );
  }
  
  /**
   * Processes the given transitions; another branch of the simulation may be created.
   */
  public void branch( SimulationBasedRuleEnforcer.RuleState state,
                      IStateTransition[] newTransitions ) {
    getState().process( state, newTransitions, this );
  }

  /**
   * Replaces this object's transitions by processing the transitions of the given state.
   */
  public void branch( SimulationBasedRuleEnforcer.RuleState brancheds ) {
    // The transitions are copied into an array before this container is cleared, so processing
    // still works when the given state's container is this same object.
    final StateTransitions branchedContainer = brancheds.getStateTransitions();
    final IStateTransition[] oldTransitions =
      branchedContainer._transitions.toArray( new IStateTransition[branchedContainer._transitions.size()] );
    _transitions.clear();
    getState().process( brancheds, oldTransitions, this );
  }

  public StateTransitions clone() {
    try {
      StateTransitions result = (StateTransitions)super.clone();
      // Only the list is copied; the transition objects are shared with the original. The clone
      // also keeps _iterator, so a clone made in execution mode resumes at the same index.
      result._transitions = (LinkedList)_transitions.clone();
      return result;
    }
    catch( CloneNotSupportedException ex ) {
      throw new ParasoftRuntimeException( ex );
    }
  }

  public void switchToExecutionMode() {
    // An empty container stays in accumulation mode, because there is nothing to replay.
    _iterator = _transitions.isEmpty() ? _NO_NEXT_ELEMENT : 0;
  }

  public IStateTransition getLast() {
    // LinkedList.getLast throws NoSuchElementException when no transition has been stored.
    return _transitions.getLast();
  }

  public boolean isEmpty() {
    return _transitions.isEmpty();
  }
  
  public void setShouldUnshareAtBranching( boolean unshare ) {
    _unshareAtBraching = unshare;
  }

  protected boolean shouldUnshareAtBranching() {
    return _unshareAtBraching;
  }

  private IProcessingState getState() {
    return _iterator == _NO_NEXT_ELEMENT ? _TRANSITIONS_ACCUMULATION : _TRANSITIONS_EXECUTION;
  }

  private IStateTransition nextTransition() {
    IStateTransition result = _transitions.get( _iterator );
    _iterator++;
    // With two stored transitions, the first call returns index 0 and moves to 1. The second
    // returns index 1, reaches the size 2 and resets to accumulation mode.
    if( _iterator == _transitions.size() ) {
      _iterator = _NO_NEXT_ELEMENT;
    }
    return result;
  }

  private static interface IProcessingState {
    public void process( SimulationBasedRuleEnforcer.RuleState state,
                         IStateTransition[] newTransitions,
                         StateTransitions container );
  }

  private static final IProcessingState _TRANSITIONS_ACCUMULATION = new IProcessingState() {

    public void process( SimulationBasedRuleEnforcer.RuleState state,
                         IStateTransition[] transitions,
                         StateTransitions container ) {
      // For transitions [A, B, C], B and C are copied into an AddPathInstruction on the current
      // path, and only A is applied here.
      if( transitions.length > 1 ) {
        IStateTransition[] otherBranches = new IStateTransition[transitions.length - 1];
        System.arraycopy( transitions, 1, otherBranches, 0, otherBranches.length );
        state.getRuleListener()
             .getViolationCheckResult()
             .setPathBuildingInstruction( new AddPathInstruction( state.getPath(), otherBranches,
                                                                  container.shouldUnshareAtBranching() ) );
      }

      /*
       * Single transition or a first transition in case of branching.<br>
       */
      container.applyTransition( transitions[0], state );

      // simulationStateUnshared is called only when there was no branching.
      if( transitions.length == 1 ) {
        transitions[0].simulationStateUnshared( state );
      }
    }
  };

  private static final IProcessingState _TRANSITIONS_EXECUTION = new IProcessingState() {

    public void process( SimulationBasedRuleEnforcer.RuleState state,
                         IStateTransition[] transitions,
                         StateTransitions container ) {
      // The transitions passed in are ignored; the stored sequence decides what is applied.
      final IStateTransition transition = container.nextTransition();
      transition.apply( state );
      transition.simulationStateUnshared( state );
    }
  };
}
