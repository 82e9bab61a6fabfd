package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

public class TestStopEvent extends Event {

  /**
   * Constructor.
   * 
   * @param pid Process ID
   */
  public TestStopEvent(int pid) {
    // Marks the end of the current test for the process. It carries no name, unlike the start
    // event.
    super(0, pid);
  }

}
