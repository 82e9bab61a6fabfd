/*
 * Shared string identifiers for the runner and for each of the three standard process streams.
 */
package com.ellelia.xtest.common.process;

/**
 * Process ID consts.
 *
 */
public interface IProcessConsts {

  public static final String RUNNER_ID = "RUNNER";
  
  public static final String STDIN_ID = "STDIN";
  public static final String STDOUT_ID = "STDOUT";
  public static final String STDERR_ID = "STDERR";

}
