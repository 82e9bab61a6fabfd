/*
 * Read-only view of one method: name, return and argument types, modifier bits and a constructor
 * flag.
 */
package com.ellelia.jtest.globals.classpath.api;

public interface IBMethod {
	
	public String getName();
	
	public String getReturnType();
	
	public String[] getArgumentTypes();
	
	public int getModifiers();
	
	public boolean isConstructor();
}
