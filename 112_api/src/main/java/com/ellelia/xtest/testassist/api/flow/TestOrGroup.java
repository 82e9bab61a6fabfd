/*
 * Common base for a single executed test and a group of tests, both exposing their tests and a
 * representative test method.
 */
package com.ellelia.xtest.testassist.api.flow;

import com.ellelia.xtest.testassist.api.flow.info.MethodInfo;

import java.util.List;

/**
 * Parent class of {@code ExecutedTest} and {@code TestGroup} 
 */
public abstract class TestOrGroup extends FlowTreeNode
{

  protected TestOrGroup(long id, FlowTreeNode parent, FlowTreeInputData inputData)
  {
    super(id, parent, inputData);
  }

  /**
   * These are package-private, so only subclasses in this package can implement them.
   */
  abstract boolean limitsReached();
  abstract List<ExecutedTest> getTests();
  public abstract MethodInfo getTestMethodInfo();

}
