package com.ellelia.xtest.results.api;

import java.util.List;

/**
 * An assertion of a functional test, possibly with nested assertions.
 */
public interface IFunctionalAssertion {

  public String getId();

  public String getName();

  public String getDescription();

  public String getType();

  public String getXPath();

  /**
   * Nested assertions of this one, so assertions form a tree of any depth.
   */
  public List<IFunctionalAssertion> getAssertions();

}
