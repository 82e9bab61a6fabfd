/*
 * Holds carriage return and line feed as one-character strings.
 */
package com.ellelia.jtest.common.basic.constants;

public class IStringConsts {
	public static final String CARRIAGE_RETURN = "\r";
	public static final String NEW_LINE = "\n";
}
