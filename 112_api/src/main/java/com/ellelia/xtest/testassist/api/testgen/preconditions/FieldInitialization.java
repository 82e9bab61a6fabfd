/*
 * Holds one initialization record: its source line, the value's text and kind, and nested records
 * keyed by called method.
 */
package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelMethod;

import java.util.HashMap;
import java.util.Map;

public class FieldInitialization {
	public enum ValueType {
		Literal, Expression, Parameter, MethodCall, Unknown
	}

	public int line;
	public String value;
	public ValueType type;
	/**
	 * Starts empty and can be filled after construction, so nested records can chain to any depth.
	 */
	public Map<IModelMethod, FieldInitialization> subcallValues = new HashMap<>();

	public FieldInitialization( int line, String value, ValueType type ) {
		super();
		this.line = line;
		this.value = value;
		this.type = type;
	}
	
	@Override
	public String toString() {
		return type.name() + " " + value + " on line " + line;
	}
}
