/*
 * Finds one syntax tree node of type T from a test-generation context, possibly throwing
 * ModelException.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;

public interface ISyntaxTreeNodeLocator<T extends IXSyntaxTreeNode> {

  T findReference(ITestGenerationContext context) throws ModelException;

}
