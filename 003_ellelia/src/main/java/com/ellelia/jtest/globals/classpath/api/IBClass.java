/*
 * Read-only view of a classpath class: its name, methods, archive location and modifier bits.
 */
package com.ellelia.jtest.globals.classpath.api;

import java.util.List;

public interface IBClass {

	public String getQualifiedName();
	
	public List<IBMethod> getMethods();
	
	public String getPath();
	
	public String getLocalPath();
	
	public int getModifiers();
}
