/*
 * Event for one function calling another; its constructor forwards all five ids to
 * FunctionMemberEvent unchanged.
 */
package com.ellelia.xtest.cpp.coverage.clog;

/**
 * Represents a function calling another function.
 */
public class CallEvent extends FunctionMemberEvent {

	public CallEvent(final int ID, int pid, final int staticDataFileId, int functionCallID, int functionDefID) {
		super(ID, pid, staticDataFileId, functionCallID, functionDefID);
	}

}
