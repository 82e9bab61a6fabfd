package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

/**
 * A statement hit inside a function call. All fields come from the function-member base.
 */
public class StatementEvent extends FunctionMemberEvent {

  /**
   * Constructor.
   * 
   * @param id Event ID
   * @param pid Process ID
   * @param staticDataFileId Static data file ID
   * @param functionCallId Function call event ID
   * @param functionDefId Function definition ID
   */
  public StatementEvent(int id, int pid, int staticDataFileId, int functionCallId, int functionDefId) {
    super(id, pid, staticDataFileId, functionCallId, functionDefId);
  }

}
