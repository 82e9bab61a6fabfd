package com.ellelia.xtest.common.api;

/**
 * An element to be tested: a file, a binary, a project member...
 */
public interface ITestableInput
{
  /** @return name of this input */
  String getName();
}
