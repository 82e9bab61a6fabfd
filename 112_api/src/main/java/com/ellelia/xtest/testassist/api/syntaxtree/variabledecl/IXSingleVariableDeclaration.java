package com.ellelia.xtest.testassist.api.syntaxtree.variabledecl;

import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;

/**
 * A non scalar variable declaration.
 * Contains name (Name specified either in variable name or in the variable accessor), 
 * type and initializer.
 * 
 * Example source:
 * <pre>
 * void foo( int a, HashMap map){
 * 	// ...
 * }
 * </pre>
 * As a parameter declaration, single variable declaration contains variable name and type 
 * 
 * Another example:
 * <pre>
 * try {
 *    foo();
 * } catch( Exception e){
 * 	 // ...
 * }
 * </pre>
 * As a catch exception section, the variable declaration contains declared exception name and type 
 * 
 */
public interface IXSingleVariableDeclaration extends IXVariableDeclaration {
	
	/**
	 * Declared type of the variable, e.g. int for parameter a or Exception for the catch variable
	 * e. Unlike fragments, a single declaration carries its own type.
	 */
	IXType getType();
}
