package com.ellelia.xtest.testassist.api.syntaxtree.variabledecl;

/**
 * Variable declaration fragment. Variable declaration fragments are contained 
 * in <code>IXFieldDeclaration</code> or <code>IXVariableDeclarationStatement</code>
 * 
 * It can be for example:
 * <code>field1 = "some value"</code> in string composed of:
 * <pre>
 * String field1 = "some value", field2;  
 * </pre>
 * or <code>a = 2</code> in string composed of:
 * <pre>
 * int a = 2, b;
 * </pre>  
 * 
 *
 */
public interface IXVariableDeclarationFragment extends IXVariableDeclaration {

}
