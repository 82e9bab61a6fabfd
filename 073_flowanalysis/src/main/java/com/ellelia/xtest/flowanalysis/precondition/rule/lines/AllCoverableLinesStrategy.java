/*
 * Treats every control-flow element as coverable and every path element as covered, ignoring both
 * arguments and the path.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.lines;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

public class AllCoverableLinesStrategy implements ICoverableLinesStrategy {

  @Override
  public boolean isCFECoverable( IControlFlowElement cfElement ) {
    return true;
  }

  @Override
  public boolean isPathElementCovered( IPathElement pathElement, FlowPath flowPath ) {
    return true;
  }
}
