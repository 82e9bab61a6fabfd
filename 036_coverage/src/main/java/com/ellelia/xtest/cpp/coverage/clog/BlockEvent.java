/*
 * Event for entering a block, carrying no data beyond the function-member fields it passes up
 * unchanged.
 */
package com.ellelia.xtest.cpp.coverage.clog;

/**
 * Represents the entrance to a block.
 */
public class BlockEvent extends FunctionMemberEvent {

  public BlockEvent(final int ID, int pid, final int staticDataFileId, int functionCallId, int functionDefId) {
    super(ID, pid, staticDataFileId, functionCallId, functionDefId);
  }

}
