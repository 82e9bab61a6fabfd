/*
 * Splits a '#'-separated test id into project, class name, fully qualified class name and method
 * name, keeping the raw id as well.
 */
package com.ellelia.xtest.cbt.ci.core.test;

public class Test {
	
	private final String testId;
	
	private final String project;
	
	private final String className;
	
	private final String fullyQualifiedClassName;
	
	private final String methodName;
	
	public Test(String testId) {
		this.testId = testId;
		// Only exactly four pieces are accepted; String.split drops trailing empty pieces, so an
		// id such as a#b#c# gives three and every part stays null.
		String[] parts = testId.split("#");
		if(parts != null && parts.length == 4) {
			project = parts[0];
			className = parts[1];
			fullyQualifiedClassName = parts[2];
			methodName = parts[3];
		} else {
			project = null;
			className = null;
			fullyQualifiedClassName = null;
			methodName = null;
		}
	}
	
	public String getProject() {
		return project;
	}

	public String getClassName() {
		return className;
	}
	
	public String getFullyQualifiedClassName() {
		return fullyQualifiedClassName;
	}
	
	public String getMethodName() {
		return methodName;
	}
	
	public String getTestId() {
		return testId;
	}
}
