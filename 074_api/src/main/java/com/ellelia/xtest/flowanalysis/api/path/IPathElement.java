package com.ellelia.xtest.flowanalysis.api.path;

import com.ellelia.xtest.flowanalysis.api.IIdentifiable;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * The interface is for paths in graph.
 */

public interface IPathElement
  extends IIdentifiable {

  /**
   * Returns control flow element associated with this path element.
   * 
   * @return CFE element associated with current path element
   */
  public IControlFlowElement getCfgElement();

  /**
   * Gets the types thrown accordingly to the traces.
   * 
   * @return List with exception thrown from this Write Element. Note: Empty array returned by
   *         functions, is not expected to be modified by callers.
   */
  public IModelGeneralType[] getThrownTypes();

  /**
   * Classic visitor pattern.
   * 
   * @param visitor Visitor to be accepted
   */
  void accept( IPathElementVisitor visitor );

}
