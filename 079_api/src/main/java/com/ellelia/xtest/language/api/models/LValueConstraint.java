/*
 * Parses and holds comparison constraints made of an operator and an integer, such as "<=5" or
 * "!=0". valueOf matches the text against one pattern and maps the operator through
 * ConstraintType.Parse, using EQUAL when no operator is given. When the caller asks for negation,
 * it replaces the operator with its complement via negate(). The literals true and false instead
 * yield the shared LValueBooleanConstraint constants, and text that is empty or does not match
 * yields null.
 */
package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.common.text.UString;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LValueConstraint {

	/**
	 * Each constant overrides negate() to return its logical complement, so negating twice gives
	 * back the original type; toString yields the operator symbol.
	 */
	public enum ConstraintType implements ILValueConstraint.ILValueConstraintType {
		EQUAL("==") {
			public ConstraintType negate() {
				return NOT_EQUAL;
			}
		},
		NOT_EQUAL("!=") {
			public ConstraintType negate() {
				return EQUAL;
			}
		},
		LESS_THAN("<") {
			public ConstraintType negate() {
				return GREATER_THAN_OR_EQUAL;
			}
		},
		GREATER_THAN(">") {
			public ConstraintType negate() {
				return LESS_THAN_OR_EQUAL;
			}
		},
		LESS_THAN_OR_EQUAL("<=") {
			public ConstraintType negate() {
				return GREATER_THAN;
			}
		},
		GREATER_THAN_OR_EQUAL(">=") {
			public ConstraintType negate() {
				return LESS_THAN;
			}
		};

		abstract public ConstraintType negate();
		private ConstraintType(String presentation) {
			_presentation = presentation;
		}
		@Override
		public String toString() {
			return _presentation;
		}
		/**
		 * Looks a constant up by exact symbol; unknown text, including null, throws
		 * IllegalArgumentException, which valueOf catches and logs.
		 */
		public static ConstraintType Parse(String value){
			for (ConstraintType constraintType : values()) {
				if (constraintType._presentation.equals(value)){
					return constraintType;
				}
			}
			throw new IllegalArgumentException();
		}
		final private String _presentation;
	}

	public LValueConstraint(ConstraintType type, BigInteger value) {
		_type = type;
		_value = value;
	}

	public ConstraintType getType() {
		return _type;
	}

	public BigInteger getValue() {
		return _value;
	}

	@Override
	public String toString() {
		// No separator is written, so LESS_THAN_OR_EQUAL with 5 prints "<=5", a form valueOf
		// accepts again.
		return new StringBuilder().append(_type).append(_value).toString();
	}

	/**
	 * With negated set the parsed operator is swapped for its complement, so "<3" yields ">=3".
	 */
	public static LValueConstraint valueOf(String constraint, boolean negated) {
		if (UString.isEmpty(constraint)) {
			return null;
		}

		Matcher m = _CONDITION_STRING_PATTERN.matcher(constraint);
		if (m.matches()) {
			try {
				ConstraintType constraintType = m.group(1) != null ? ConstraintType.Parse(m.group(1)) : ConstraintType.EQUAL;
				try {
					// The value group matches only an optional minus with digits or a boolean
					// literal, so reaching the catch below means group 2 is true or false.
					return new LValueConstraint(negated ? constraintType.negate() : constraintType, new BigInteger(m.group(2)));
				} catch (NumberFormatException ex) {
					Boolean booleanConstraint = Boolean.valueOf(m.group(2));
					if (booleanConstraint != null) {
						if (!ConstraintType.EQUAL.equals(constraintType) && !ConstraintType.NOT_EQUAL.equals(constraintType)) {
							throw new ParasoftRuntimeException("Boolean constraints can be used with =\"=\" and \"!=\" operators only", ex); //$NON-NLS-1$
						} else if (negated != ConstraintType.NOT_EQUAL.equals(constraintType)) {
							booleanConstraint = !booleanConstraint;
						}
						return booleanConstraint ? LValueBooleanConstraint.IS_TRUE : LValueBooleanConstraint.IS_FALSE;
					}
					Logger.getLogger().debug(ex);
				}
			} catch (IllegalArgumentException ex) {
				Logger.getLogger().debug(ex);
			}
		}

		return null;
	}

	/**
	 * The whole string must match; whitespace is allowed only between operator and value, and
	 * "<=?" covers both "<" and "<=".
	 */
	private static final Pattern _CONDITION_STRING_PATTERN = Pattern.compile("(==|!=|<=?|>=?)?\\s*(-?\\d+|true|false)"); //$NON-NLS-1$

	private final ConstraintType _type;
	private final BigInteger _value;

}
