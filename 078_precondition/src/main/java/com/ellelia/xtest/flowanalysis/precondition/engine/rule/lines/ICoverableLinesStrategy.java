/*
 * Contract for deciding which control-flow elements count as coverable lines and whether each step
 * of a flow path covers one.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

public interface ICoverableLinesStrategy {

  boolean isCFECoverable(IControlFlowElement element);

  boolean isPathElementCovered(IPathElement element, FlowPath path);

  boolean isPrevPathElementCoverable(IPathElement currentElement, IPathElement prevElement);

}
