package com.ellelia.xtest.ai.assistant.functions;

/**
 * Function to abort the current process
 */
public class AbortProcess extends DoAgentTransfer {

  /**
   * Same behaviour as an agent transfer, registered under its own function name.
   */
  @Override
  public String getName() {
    return "abort_process";
  }
}
