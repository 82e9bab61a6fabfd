package com.ellelia.xtest.flowanalysis.precondition.rule.lines;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

/**
 * Decides which control flow elements count as coverable lines and whether a path element counts
 * as covered on a given path.
 */
public interface ICoverableLinesStrategy {

  boolean isCFECoverable( IControlFlowElement cfElement );

  boolean isPathElementCovered( IPathElement pathElement, FlowPath flowPath );
}
