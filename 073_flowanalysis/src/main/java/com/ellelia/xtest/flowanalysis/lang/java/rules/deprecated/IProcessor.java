package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;

/**
 * An interface representing processor which processes path elements on tracked variables
 */
public interface IProcessor 
{
  /**
   * Correctly processes the path element on the given set of tracked variables
   * @param trackedVariables the tracked variables during transition from rhs (previous point) 
   * to lhs (current point of execution)
   * @param pathElement path element to process
   * @throws RuleEngineException 
   */
  public void process(final FlowPath flowPath, final IFlowPathElementPointer pathElement, final TrackedList trackedVariables, final Transitions transitionsToAdd)   
    throws RuleEngineException;
  
  /**
   * Returns <code>true</code> if this element is accepted by this processor.
   * @return <code>true</code> if this element is accepted by this processor
   */
  public boolean accept(FlowPath flowPath, IFlowPathElementPointer pathElement);
}
