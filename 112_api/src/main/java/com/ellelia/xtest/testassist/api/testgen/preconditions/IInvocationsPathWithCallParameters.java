/*
 * An invocations path that also lists call parameters; this file defines three parameter kinds:
 * unresolved, integer and string literal.
 */
package com.ellelia.xtest.testassist.api.testgen.preconditions;

import java.util.List;

public interface IInvocationsPathWithCallParameters extends IInvocationsPath {
	List<IInvocationParameter> getParameters();
	
	/**
	 * Declares no methods, so a parameter's kind is known only from its implementing class.
	 */
	interface IInvocationParameter {
	}
	
	class UnresolvedParameter implements IInvocationParameter {
	}
	
	class IntegerParameter implements IInvocationParameter {
		private final int _value;

		public IntegerParameter( int value ) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}
	}
	
	class LiteralParameter implements IInvocationParameter {
		private final String _value;

		public LiteralParameter( String value ) {
			_value = value;
		}

		public String getValue() {
			return _value;
		}
	}
}
