/*
 * Function-member event that also records the boolean value a condition took, and adds that value
 * to the debug dump.
 */
package com.ellelia.xtest.cpp.coverage.clog;

import com.ellelia.xtest.cpp.coverage.ICoverageConsts;

import java.util.Properties;

/**
 * Represents a condition value.
 */
public class ConditionEvent extends FunctionMemberEvent {

	private final boolean _value;

	public ConditionEvent(final int ID, int pid, final int staticDataFileId, int functionCallId, int functionDefId, final boolean value) {
		super(ID, pid, staticDataFileId, functionCallId, functionDefId);
		_value = value;
	}

	/**
	 * Returns the condition value.
	 * 
	 * @return the condition value
	 */
	public boolean getValue() {
		return _value;
	}
	
	@Override
	protected void debugGetFields(final Properties props) {
		super.debugGetFields(props);
		// Uses the same VALUE key as DecisionEvent, so dumps of both kinds print the value under
		// one name.
		props.setProperty(ICoverageConsts.VALUE_UPPER_CASE, String.valueOf(_value));
	}
}
