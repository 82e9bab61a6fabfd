/*
 * An annotation member-value pair node: the member's simple name and its value expression.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXSimpleName;

public interface IXMemberValuePair extends IXSyntaxTreeNode {

  IXSimpleName getName();

  IXExpression getValue();

}
