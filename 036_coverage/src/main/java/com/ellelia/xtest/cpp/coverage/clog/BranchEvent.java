/*
 * Event for a branch; adds no fields and passes all ids straight to FunctionMemberEvent.
 */
package com.ellelia.xtest.cpp.coverage.clog;

/**
 * Represents a branch.
 */
public class BranchEvent extends FunctionMemberEvent {
  public BranchEvent(final int ID, int pid, final int staticDataFileId, int functionCallID, int functionDefID) {
    super(ID, pid, staticDataFileId, functionCallID, functionDefID);
  }
}
