package com.ellelia.xtest.flowanalysis.precondition.rule.lines;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

public class DefaultCoverableLinesStrategy implements ICoverableLinesStrategy {

  @Override
  public boolean isCFECoverable( IControlFlowElement cfElement ) {
    // Scope start and end elements are dropped so that only the last scope end in a chain of
    // nested closings is counted.
    if( cfElement instanceof IScopeStart ) {
      // IScopeStart is not covered
      return false;
    }
    else if( cfElement instanceof IScopeEnd ) {
      // only back-to-back scope ends are not covered
      // last IScopeEnd in chain is always preceded by the last block statement
      for( IControlFlowElement prev : cfElement.getPreviousFlowElements() ) {
        // One non-scope-end predecessor is enough to make this scope end coverable.
        if( !(prev instanceof IScopeEnd) ) {
          return true;
        }
      }
      // all predecessors are scope ends, so this IScopeEnd is not last in chain
      return false;
    }
    else {
      return true;
    }
  }

  @Override
  public boolean isPathElementCovered( IPathElement pathElement, FlowPath flowPath ) {
    if( pathElement instanceof IScopeEnd ) {
      // Reads the element just before this one on the path, so the path must hold at least one
      // earlier element.
      IFlowPathElementPointer previousPathElementPointer = flowPath.getElementPointerFromEnd( 1 );
      IControlFlowElement previousPathElement = previousPathElementPointer.getPathElement().getCfgElement();
      if( previousPathElement instanceof IScopeEnd ) {
        // only last IScopeEnd in chain is covered
        return false;
      }
      IControlFlowElement cfEle = pathElement.getCfgElement();
      // A scope end reached through a path element that is not one of its graph predecessors is
      // not counted as covered.
      for( IControlFlowElement previousGraphElements : cfEle.getPreviousFlowElements() ) {
        // IScopeEnd is covered if at least one flow comes from last path element
        if( previousGraphElements.equals( previousPathElement ) ) {
          return true;
        }
      }
      return false;
    }
    return true;
  }
}
