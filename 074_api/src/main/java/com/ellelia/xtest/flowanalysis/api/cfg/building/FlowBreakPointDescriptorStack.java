package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IJumpInFlow;

import java.util.ArrayList;

public class FlowBreakPointDescriptorStack {

  public static final String DEFAULT_LOOP_LABEL = "$DEFAULT_LOOP_LABEL";//$NON-NLS-1$

  private final ArrayList<FlowBreakPointDescriptor> _stack = new ArrayList<FlowBreakPointDescriptor>();

  public FlowBreakPointDescriptor push( FlowBreakPointDescriptor descriptor ) {
    _stack.add( descriptor );
    return descriptor;
  }

  public FlowBreakPointDescriptor pop() {
    // Throws IndexOutOfBoundsException when the stack is empty; callers must pair every pop with
    // an earlier push.
    return _stack.remove( _stack.size() - 1 );
  }

  public FlowBreakPointDescriptor peek() {
    // Like pop, fails on an empty stack instead of returning null, so a null label in search also
    // needs a non-empty stack.
    return _stack.get( _stack.size() - 1 );
  }

  /**
   * Searches for the flow break point descriptor in the stack for given label, starting from the top.
   * A <code>null</code> label returns the top of the stack.
   * @param sLabel the label to search by
   * @return <code>null</code> if label not found in stack
   */
  public FlowBreakPointDescriptor search( String sLabel ) {
    if( sLabel == null ) {
      return peek();
    }
    // Walks from the top so the innermost enclosing descriptor with a matching label wins over
    // outer ones with the same label.
    for( int i = _stack.size() - 1; i >= 0; i-- ) {
      FlowBreakPointDescriptor currentDescriptor = _stack.get( i );
      if( sLabel.equals( currentDescriptor.getLabel() ) ) {
        return currentDescriptor;
      }
    }
    return null;
  }

  /**
   * Redirects every recorded continue jump to the given leader; each element must be a JumpInFlow
   * or the cast fails.
   */
  public static void applyContinue( ControlFlowElement leaderCFE, FlowBreakPointDescriptor breakPointDescriptor ) {
    for( IJumpInFlow element : breakPointDescriptor.getContinueElements() ) {
      ( (JumpInFlow)element ).setNextFlowElement( leaderCFE );
    }
  }

  /**
   * Break jumps become terminals of the target graph, so whatever is appended next receives them
   * as predecessors.
   */
  public static void applyBreak( IRWCfg targetGraph, FlowBreakPointDescriptor breakPointDescriptor ) {
    targetGraph.getTerminalsCollection().addAll( breakPointDescriptor.getBreakElements() );
  }

}
