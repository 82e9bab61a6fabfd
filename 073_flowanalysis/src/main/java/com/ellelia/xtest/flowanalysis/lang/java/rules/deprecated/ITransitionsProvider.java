package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;

/**
 * An {@link ITransitionsProvider} interface that calculates transitions for given path element. 
 */
public interface ITransitionsProvider
{
  /**
   * Method tries to calculate transitions for given path element
   * @param pathElement
   * @return calculated transitions
   */
  public IterationTransitions getTransitions( IFlowPathElementPointer pathElement );
}
