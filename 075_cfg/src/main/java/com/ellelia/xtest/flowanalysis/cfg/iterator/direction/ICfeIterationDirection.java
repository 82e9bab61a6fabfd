package com.ellelia.xtest.flowanalysis.cfg.iterator.direction;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

/**
 * Strategy for finding following (in relation to this iterator) 
 * control flow elements in CFG.
 */
public interface ICfeIterationDirection {
  /**
   * Returns first elements of CFG to be iterated over.
   * @param cfg CFG to be iterated over
   * @return first elements of CFG to be iterated over
   */
  IControlFlowElement[] getFirstElements(ICfg cfg);
  
  /**
   * Returns elements to be iterated over after given
   * {@code element}.
   * Forward iterator direction returns 
   * {@link IControlFlowElement#getPossibleNextFlowElements()}
   * as following elements, backward iterator
   * direction returns {@link IControlFlowElement#getPreviousFlowElements()}.
   * @param element CFE which precedes elements to be iterated over
   * @return elements to be iterated
   */
  IControlFlowElement[] getFollowingElements(IControlFlowElement element);
  
}
