package com.ellelia.xtest.flowanalysis.precondition.rule.lines;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeEnd;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeStart;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

/**
 * Scope starts and ends are never coverable; every path element counts as covered.
 */
public class CppCoverableLinesStrategy implements ICoverableLinesStrategy {

  @Override
  public boolean isCFECoverable( IControlFlowElement cfElement ) {
    return !(cfElement instanceof IScopeStart || cfElement instanceof IScopeEnd);
  }

  @Override
  public boolean isPathElementCovered( IPathElement pathElement, FlowPath flowPath ) {
    return true;
  }
}
