package com.ellelia.xtest.scontrol.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * External commands are run and their output collected.
 */
public class VCMProcessRunnerTest {

  @Test(timeout = 10000)
  public void commandReadingItsInputEndsWithoutInteraction() {
    // cat waits for the end of its input. The runner must supply it, or the ten second timeout
    // fails the test.
    VCMProcessRunner runner = new VCMProcessRunner( new String[]{ "cat" }, false );
    assertEquals( 0, runner.run() );
  }
}
