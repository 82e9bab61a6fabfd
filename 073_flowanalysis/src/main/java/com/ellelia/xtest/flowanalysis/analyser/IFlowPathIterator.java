package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

import java.util.Iterator;

/**
 * IFlowPathIterator allows iteration through FlowPath. The returned FlowPath nodes are IPathElements.
 */
public interface IFlowPathIterator extends Iterator<IPathElement> {

  /**
   * @return IFlowPathElementPointer pointing to last returned element.
   */
  IFlowPathElementPointer getPointerToLastReturned();
}
