package com.ellelia.xtest.flowanalysis.cfg.scales;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

/**
 * Weight provider for control flow elements; an implementation must give the same element the same
 * weight for as long as the instance is used.
 */
public interface ICfeScales
{
  /**
   * Should return weight of given element, it must be same for the same element in one instance.
   *
   * @param element of which weight should returned
   * @return weight for element
   */
  int getWeight( IControlFlowElement element );
}
