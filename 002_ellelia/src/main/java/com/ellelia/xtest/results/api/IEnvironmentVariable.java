package com.ellelia.xtest.results.api;

/**
 * A variable of a test environment.
 */
public interface IEnvironmentVariable {

  /**
   * Name and value are both plain strings; no type is carried.
   */
  public String getName();

  public String getValue();

}
