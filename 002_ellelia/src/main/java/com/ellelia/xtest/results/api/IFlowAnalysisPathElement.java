package com.ellelia.xtest.results.api;

import java.util.List;

/**
 * One element of a flow analysis violation path.
 */
public interface IFlowAnalysisPathElement extends IPathElement {

  /**
   * The type of a path element.
   */
  public interface Type {
  }

  /**
   * Returns the type of this element.
   */
  public Type getType();

  /**
   * Returns the child elements.
   */
  public IFlowAnalysisPathElement[] getChildren();

  /**
   * Returns the annotations of this element, or <code>null</code>.
   */
  public List<IPathElementAnnotation> getAnnotations();

}
