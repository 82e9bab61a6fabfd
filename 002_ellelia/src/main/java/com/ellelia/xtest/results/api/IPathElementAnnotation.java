package com.ellelia.xtest.results.api;

/**
 * An annotation of a path element: a message of some kind (cause, point, tracked variable ...).
 */
public interface IPathElementAnnotation {

  /**
   * Returns the message of this annotation.
   */
  public String getMessage();

  /**
   * Returns the kind of this annotation.
   */
  public String getKind();

}
