package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import java.util.Properties;

public class TestStartEvent extends Event {
  private final String _testName;

  /**
   * Constructor with test name.
   * 
   * @param pid Process ID
   * @param testName Test name
   */
  public TestStartEvent(int pid, String testName) {
    // Start and stop events use id 0. They are told apart by class, not by id.
    super(0, pid);
    
    _testName = testName;
  }

  /**
   * Get test name.
   * 
   * @return test name, <code>null</code> if n/a
   */
  public String getTestName() {
    return _testName;
  }

  @Override
  protected void debugGetFields(Properties props) {
    super.debugGetFields(props);
    
    // Properties.setProperty throws on a null value, so a null test name fails here.
    props.setProperty("testName", _testName);
  }

}
