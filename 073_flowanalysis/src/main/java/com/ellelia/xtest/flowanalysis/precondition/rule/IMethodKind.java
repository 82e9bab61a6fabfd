package com.ellelia.xtest.flowanalysis.precondition.rule;

/**
 * The methodKind element within rule tests is checked against entryPoint method
 * attributes.  This is a set of defined symbols available to test rules to check
 * method kinds.
 * 
 *
 */
public interface IMethodKind {

	String FILE_SCOPE_INITIALIZER = "fileInit";
	String PRIVATE = "private";
	String PROTECTED = "protected";
	String PUBLIC = "public";
	String DEFAULT_ACCESS = "defaultAccess";
	String LAMBDA = "lambda";
	String STATIC = "static";
	String CTOR = "ctor";
	String DTOR = "dtor";
	String ABSTRACT_TYPE = "abstractType";
	String ANONYMOUS_TYPE = "anonType";
}
