package com.ellelia.xtest.flowanalysis.cfg.building.descriptor;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.JumpInFlow;

import java.util.ArrayList;

public class FlowBreakPointDescriptorStack {

  /**
   * Returns the descriptor object that was pushed into the stack.
   */
  public FlowBreakPointDescriptor push(FlowBreakPointDescriptor descriptor) {
    // The end of the list is the top of the stack.
    _stack.add(descriptor);
    return descriptor;
  }

  public FlowBreakPointDescriptor pop() {
    // Throws IndexOutOfBoundsException when the stack is empty, as does peek.
    return _stack.remove(_stack.size() - 1);
  }

  /**
   * Returns descriptor from top of stack without removing it from the stack.
   */
  public FlowBreakPointDescriptor peek() {
    return _stack.get(_stack.size() - 1);
  }

  /**
   * Returns descriptor associated with given label.
   * @param sLabel label of descriptor to be returned; if null descriptor from the top of stack is
   *          returned.
   */
  public FlowBreakPointDescriptor search(String sLabel) {
    // A null label refers to the innermost descriptor and throws if the stack is empty.
    if (sLabel == null) {
      return peek();
    }
    // Searches from innermost to outermost, so an inner label hides an outer one with the same
    // name; returns null when none matches.
    for (int i = _stack.size() - 1; i >= 0; --i) {
      FlowBreakPointDescriptor currentDescriptor = _stack.get(i);
      if (sLabel.equals(currentDescriptor.getLabel())) {
        return currentDescriptor;
      }
    }
    return null;
  }

  /**
   * Applies connection between continue points and given leaderCFE. Probably you should use this at
   * the end of the loop.
   */
  public static void applyContinue(ControlFlowElement leaderCFE, FlowBreakPointDescriptor breakPointDescriptor) {
    // Each continue element must be a JumpInFlow, otherwise the cast throws.
    for (IJumpInFlow element : breakPointDescriptor.getContinueElements()) {
      ((JumpInFlow) element).setNextFlowElement(leaderCFE);
    }
  }

  /**
   * Appends break elements to the targetGraph.
   */
  public static void applyBreak(IRWCfg targetGraph, FlowBreakPointDescriptor breakPointDescriptor) {
    // Break elements become terminals of the graph, so they continue to whatever follows the loop.
    targetGraph.getTerminalsCollection().addAll(breakPointDescriptor.getBreakElements());
  }

  private final ArrayList<FlowBreakPointDescriptor> _stack = new ArrayList<>();

  /**
   * The leading dollar sign keeps this label apart from the loop labels written in source.
   */
  public static final String DEFAULT_LOOP_LABEL = "$DEFAULT_LOOP_LABEL";
}
