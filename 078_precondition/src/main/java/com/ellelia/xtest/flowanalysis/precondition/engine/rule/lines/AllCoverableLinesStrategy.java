/*
 * Applies no coverage filtering: each of the three checks returns true whatever its arguments, so
 * every element counts as coverable and every step as covered.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

public class AllCoverableLinesStrategy implements ICoverableLinesStrategy {

  @Override
  public boolean isCFECoverable(IControlFlowElement element) {
    return true;
  }

  @Override
  public boolean isPathElementCovered(IPathElement element, FlowPath path) {
    return true;
  }

  @Override
  public boolean isPrevPathElementCoverable(IPathElement currentElement, IPathElement prevElement) {
    return true;
  }

}
