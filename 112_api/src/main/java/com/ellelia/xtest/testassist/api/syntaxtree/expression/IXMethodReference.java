/*
 * Read-only view of an expression node that refers to a method. It pairs the syntax parts (name,
 * qualifier, type arguments) with the matching method from the model layer.
 */
package com.ellelia.xtest.testassist.api.syntaxtree.expression;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;

import java.util.List;

public interface IXMethodReference extends IXExpression {
    /**
     * Links this syntax node to the model layer's representation of the referenced method.
     */
    public IModelMethod getModelMethod();

    public String getName();

    /**
     *
     * @return {@link IXName}, {@link com.ellelia.xtest.testassist.api.syntaxtree.type.IXType}, or null
     */
    public IXSyntaxTreeNode getQualifier();

    /**
     * List of {@link IXType}
     */
    public List<IXType> getTypeArguments();
}
