package com.ellelia.xtest.results.api;

/**
 * An output of a functional test.
 */
public interface IFunctionalOutput {

  /**
   * Only an id and a name are exposed, not the output content.
   */
  public String getId();

  public String getName();

}
