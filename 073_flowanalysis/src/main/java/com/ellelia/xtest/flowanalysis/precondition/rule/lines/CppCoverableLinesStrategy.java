/*
 * Coverage rules in which scope start and end markers are never coverable, while every element on
 * a path counts as covered.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.lines;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

public class CppCoverableLinesStrategy implements ICoverableLinesStrategy {

  @Override
  public boolean isCFECoverable( IControlFlowElement cfElement ) {
    // Any other element type, and also null, yields true, since instanceof is false for null.
    return !(cfElement instanceof IScopeStart || cfElement instanceof IScopeEnd);
  }

  @Override
  public boolean isPathElementCovered( IPathElement pathElement, FlowPath flowPath ) {
    return true;
  }
}
