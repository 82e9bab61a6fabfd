package com.ellelia.xtest.cpp.coverage.clog;

import java.util.Properties;

/**
 * Represents an event with a function and metrics id preceding its own one.
 */
public class FunctionMemberEvent extends Event {
	
	private final int _staticDataFileId;
	private final int _functionCallId;
	private final int _functionDefId;

	/**
	 * The superclass id holds the member's own id, and the call and definition ids tie it to its
	 * function.
	 */
	FunctionMemberEvent(final int ID, int pid, final int staticDataFileId, final int functionCallId, final int functionDefId) {
		super(ID, pid);
		_staticDataFileId = staticDataFileId;
		_functionCallId = functionCallId;
		_functionDefId = functionDefId;
	}
	
	/**
	 * Returns the static data file id.
	 * 
	 * @return the static data file id
	 */
	public int getStaticDataFileId() {
		return _staticDataFileId;
	}
	
	/**
	 * Returns the function call id.
	 * 
	 * @return the function call id
	 */
	public int getFunctionCallId() {
		return _functionCallId;
	}
	
	/**
	 * Returns the function definition id.
	 * 
	 * @return the function definition id
	 */
	public int getFunctionDefId() {
		return _functionDefId;
	}

	@Override
	protected void debugGetFields(final Properties props) {
		super.debugGetFields(props);
		props.setProperty("MAP_LOCAL_ID", String.valueOf(_staticDataFileId));
		props.setProperty("FUNC_CALL_ID", String.valueOf(_functionCallId));
		props.setProperty("FUNC_DEF_ID", String.valueOf(_functionDefId));
	}

	
}
