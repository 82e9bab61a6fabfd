/*
 * Coverage rules that drop scope markers but otherwise count everything as coverable and covered.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;

public class CppCoverableLinesStrategy implements ICoverableLinesStrategy {

  @Override
  public boolean isCFECoverable(IControlFlowElement element) {
    // Both scope starts and every scope end are excluded here, unlike
    // DefaultCoverableLinesStrategy, which keeps a scope end reached from a non-scope-end element.
    return !(element instanceof IScopeStart || element instanceof IScopeEnd);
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
