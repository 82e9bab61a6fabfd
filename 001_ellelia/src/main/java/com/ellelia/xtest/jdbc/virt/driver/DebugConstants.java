/*
 * Holds one shared message constant for marking unimplemented methods.
 */
package com.ellelia.xtest.jdbc.virt.driver;

public class DebugConstants {
	public static final String UNIMPLEMENTED_METHOD = "UNIMPLEMENTED Method" ;
}
