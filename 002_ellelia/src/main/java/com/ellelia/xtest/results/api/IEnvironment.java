package com.ellelia.xtest.results.api;

import java.util.List;

/**
 * The environment (a named set of variables) a functional test ran in.
 */
public interface IEnvironment {

  public String getName();

  /**
   * Returns the id of the top test suite that uses this environment.
   */
  public String getTestId();

  /**
   * Each variable pairs a name with a value in this environment.
   */
  public List<IEnvironmentVariable> getVariables();

}
