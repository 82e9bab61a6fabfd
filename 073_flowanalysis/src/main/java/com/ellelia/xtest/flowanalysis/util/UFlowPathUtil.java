package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;

public class UFlowPathUtil {

  /**
   * Checks if path element that is referenced by pointer represent method exit bound to method that was
   * never entered by search initiation.
   * 
   * @param pointerToElement pointer to the path element to check
   * @return true if the element is a method exit directly preceded by a method entering
   */
  public static boolean isMethodExitFromNonEnteredMethod( IFlowPathElementPointer pointerToElement ) {
    // An element with no predecessor is never counted, since there is no entering to pair it with.
    if( !pointerToElement.hasPrevious() ) {
      return false;
    }

    IPathElement element = pointerToElement.getPathElement();
    IPathElement prevElement = pointerToElement.getPrevious().getPathElement();

    // A method exit directly after its entering means the body was skipped, for example when the
    // search started inside that method.
    return (element instanceof MethodExit) && (prevElement instanceof MethodEntering);
  }

}
