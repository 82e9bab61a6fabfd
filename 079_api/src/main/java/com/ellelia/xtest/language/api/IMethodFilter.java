package com.ellelia.xtest.language.api;

/**
 * Filter of methods.
 */
public interface IMethodFilter {

  /**
   * Returns true to keep the method and false to drop it.
   */
  boolean accept( IModelMethod method );
}
