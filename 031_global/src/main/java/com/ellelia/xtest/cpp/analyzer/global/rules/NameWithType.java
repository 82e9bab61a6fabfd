/*
 * Pairs a name with a type string taken from analyzer messages and compares such pairs. equals and
 * hashCode use both strings exactly. typeEquals is looser: array types may differ in their first
 * dimension when one side leaves it open, and in function-pointer lists an array item matches a
 * plain '*' item. The private helpers take the quoted type out of a string, split it into element
 * type and dimension list, and compare the dimensions.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NameWithType {

	// text between the first pair of quotes
	private static final Pattern PATTERN_OBJECT_ARRAY_TYPE = Pattern.compile("\\'(.*?\\s*?.*?)\\'");
	// element type followed by the array dimensions
	private static final Pattern PATTERN_OBJECT_ARRAY_SIZE = Pattern.compile("([\\w+\\s*?]+)(.*)");
	// quoted type containing an array dimension, e.g. 'int [2]'
	private static final Pattern PATTERN_OBJECT_HAS_ARRAY = Pattern.compile("\\'.*?([[\\w+?]|\\*]\\s*?\\[\\S*?])");
	/**
	 * Any type containing this text is handled as a pointer to function.
	 */
	private static final String FUNCTION_PTR = "'*', '@FUNC'";
	private static final String ZERO = "0";
	private static final String EMPTY_STRING = "";
	private static final String COMMA = ",";

	private final String _name;
	private final String _type;
	
	public NameWithType(String name, String type) {
		_name = name;
		_type = type;
	}

	public String getName() {
		return _name;
	}
	
	public String getType() {
		return _type;
	}

	public int hashCode() {
		return _name.hashCode() ^ _type.hashCode();
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof NameWithType)) {
			return false;
		}
		NameWithType other = (NameWithType) o;
		return _name.equals(other.getName()) && _type.equals(other.getType());
	}

	public boolean typeEquals(Object o) {
		if (!(o instanceof NameWithType)) {
			return false;
		}
		
		NameWithType other = (NameWithType) o;
		String thisType = _type;
		String otherType = other.getType();
		
		// Two arrays are compared by element type and dimensions, unless both are also function
		// pointers, which go to the item-by-item branch below.
		if (isArray(thisType) && isArray(otherType) && !(isPointerToFunction(thisType) && isPointerToFunction(otherType))) {
			return areArraysEqual(thisType, otherType);
		}
		
		if (isPointerToFunction(thisType) && isPointerToFunction(otherType)
				&& ( isArray(thisType) || isArray(otherType) )) {
			// Items are compared by position; two array items compare as arrays, and an array item on
			// one side only matches a plain '*' item on the other side.
			String[] thisTypeValues = thisType.split(", ");
			String[] otherTypeValues = otherType.split(", ");
			if (thisTypeValues.length != otherTypeValues.length) {
				return false;
			}
			for (int i = 0; i < thisTypeValues.length; i++) {
				String thisValue = thisTypeValues[i];
				String otherValue = otherTypeValues[i];
				if (isArray(thisValue) && isArray(otherValue)) {
					if (!areArraysEqual(thisValue, otherValue)) {
						return false;
					}
				} else if (isArray(thisValue)) {
					if (!otherValue.equals("'*'")) {
						return false;
					}
				} else if (isArray(otherValue)) {
					if (!thisValue.equals("'*'")) {
						return false;
					}
				} else {
					if (!thisValue.equals(otherValue)) {
						return false;
					}
				}
			}
			return true;
		}
		
		// Neither special case applies, so the type texts must be identical.
		return thisType.equals(otherType);
	}
	
	/**
	 * Returns element type and dimension list, with dimensions joined by commas and an empty []
	 * written as 0, or an empty array when nothing matches; e.g. int [2][3] gives int with its
	 * trailing space plus 2,3, and int [] gives 0.
	 */
	private String[] getArray(final String array) {
		Matcher matcherArray = PATTERN_OBJECT_ARRAY_SIZE.matcher(array);
		if (matcherArray.find()) {
			String type = matcherArray.group(1); 
			String size = matcherArray.group(2);			
			size = size.replace("][", ",").replace("[]", ZERO).replace("]",EMPTY_STRING).replace("[",EMPTY_STRING).trim();
			return new String[]{type, size};
		}
		return new String [0];
	}
	
	private boolean isPointerToFunction(String value) {
		return value.contains(FUNCTION_PTR);
	}
	
	private boolean isArray(String value) {	
		Matcher arrayMatcher = PATTERN_OBJECT_HAS_ARRAY.matcher(value);
		if (arrayMatcher.find()) {
			return true;
		}
		return false;
	}
	
	private boolean areArraysEqual(String leftArray, String rightArray) {
		Matcher leftMatcher = PATTERN_OBJECT_ARRAY_TYPE.matcher(leftArray);
		Matcher rightMatcher = PATTERN_OBJECT_ARRAY_TYPE.matcher(rightArray);
		// A side without a quoted segment, or one that fails to split, makes the arrays unequal.
		if (leftMatcher.find() && rightMatcher.find()) {
			leftArray = leftMatcher.group(1);
			rightArray = rightMatcher.group(1);
			String [] leftArrayInfo = getArray(leftArray);
			String [] rightArrayInfo = getArray(rightArray);
			if (leftArrayInfo.length == 2 && rightArrayInfo.length == 2) {
					if (leftArrayInfo[0].equals(rightArrayInfo[0]) 
							&& isSizeEquals(leftArrayInfo[1], rightArrayInfo[1])) {
						return true;
					}
					else {
						return false;
					}
			}
		}
		return false;
	}
	
	private boolean isSizeEquals(String leftArraySize, String rightArraySize) {
		String[] leftSizes = leftArraySize.split(COMMA);
		String[] rightSizes = rightArraySize.split(COMMA);
		if (leftSizes.length != rightSizes.length) {
			return false;
		}
		else {		
			// Only the first dimension may be left open: 0 or empty on either side matches any
			// size. So 0,3 equals 5,3, while 2,3 differs from 2,4, and 2 never equals 2,3 because
			// the dimension counts differ.
			if (!(leftSizes[0].equals(rightSizes[0]) || leftSizes[0].equals(ZERO) || leftSizes[0].equals(EMPTY_STRING)
					|| rightSizes[0].equals(ZERO) || rightSizes[0].equals(EMPTY_STRING))) {
				return false;
			}	
			// Check size for dimension > 1.
			for (int i = 1; i < leftSizes.length; i++) { 
				if (!(leftSizes[i].equals(rightSizes[i]))) {
					return false;
				}
			}
		}
		return true;
	}
}
