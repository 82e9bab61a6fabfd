/*
 * Marks a member event by its type alone, adding no fields to FunctionMemberEvent.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

public class BlockEvent extends FunctionMemberEvent {
  public BlockEvent(int id, int pid, int staticDataFileId, int functionCallId, int functionDefId) {
    super(id, pid, staticDataFileId, functionCallId, functionDefId);
  }
}
