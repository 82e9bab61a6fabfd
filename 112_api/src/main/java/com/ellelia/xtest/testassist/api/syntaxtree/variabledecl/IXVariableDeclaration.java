package com.ellelia.xtest.testassist.api.syntaxtree.variabledecl;

import com.ellelia.xtest.testassist.api.model.IModelVariable;
import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXSimpleName;

/**
 * Common interface of variable declarations.
 *  
 *
 */
public interface IXVariableDeclaration extends IXSyntaxTreeNode {

	/**
	 * Returns variable name part 
	 */
	IXSimpleName getName();
	
	/**
	 * Returns variable initializer. 
	 * May return null if initializer is not set (e.g. invalid source)
	 */
	IXExpression getInitializer();
	
	/**
	 * Model-level view of the declared variable, linking this syntax node to the model used by
	 * test generation. Name and initializer come from the syntax tree, this from the model.
	 */
	IModelVariable getModelVariable();
}
