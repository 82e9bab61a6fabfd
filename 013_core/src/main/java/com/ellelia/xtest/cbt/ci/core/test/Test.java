/*
 * Splits a test id on # into project, class name, fully qualified name and method name. An id that
 * does not split into exactly four parts leaves all four fields null, while the raw id is still
 * kept and returned.
 */
package com.ellelia.xtest.cbt.ci.core.test;

public class Test {

	private final String testId;
	
	private final String project;
	private final String className;
	private final String fullyQualifiedName;
	private final String methodName;
	
	//for NestedClasses
	private static final String REGEX_NESTED_CLASS = "\\$.*";
	
	public Test(String testId) {
		this.testId = testId;
		
		// For example, p#C#a.C#m gives project p, class C, name a.C and method m; split drops
		// trailing empty parts, so a#b#c# yields only three parts.
		final String[] parts = testId.split("#");
		if ((parts != null) && (parts.length == 4)){
			this.project = parts[0];
			this.className = parts[1];
			this.fullyQualifiedName = parts[2];
			this.methodName = parts[3];
		}
		else{
			this.project = null;
			this.className = null;
			this.fullyQualifiedName = null;
			this.methodName = null;
		}
	}
	
	public String getProject() {
		return project;
	}

	public String getClassName() {
		return className;
	}
	
	public String getFullyQualifiedName() {
		return fullyQualifiedName;
	}

	/**
	 * The name the Gradle plug-in asks for; the same value as {@link #getFullyQualifiedName()}.
	 */
	public String getFullyQualifiedClassName() {
		return fullyQualifiedName;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getTestId() {
		return testId;
	}
}
