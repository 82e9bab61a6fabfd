package com.ellelia.xtest.results.api;

import java.util.List;

/**
 * A named group of assertions of a functional test.
 */
public interface IFunctionalAssertions {

  public String getId();

  public String getName();

  /**
   * Top level of the assertion tree; each entry may hold nested assertions.
   */
  public List<IFunctionalAssertion> getAssertions();

}
