/*
 * Contract for deciding which control-flow elements count toward line coverage, and whether an
 * element reached on a given path counts as covered.
 */
package com.ellelia.xtest.flowanalysis.precondition.rule.lines;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

public interface ICoverableLinesStrategy {

  boolean isCFECoverable( IControlFlowElement cfElement );

  boolean isPathElementCovered( IPathElement pathElement, FlowPath flowPath );
}
