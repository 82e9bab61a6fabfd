/*
 * Carries the data for stubbing a constructor: all the fields StubDescription holds, plus a second
 * statement, the setup node, kept apart from the reference node.
 */
package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.testassist.api.flow.ExecutedTest;
import com.ellelia.xtest.testassist.api.model.IModelSourceUnit;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXStatement;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IInvocationsPath;

import java.util.List;

/**
 * Description of constructor stubbing. 
 */
public class ConstructorStubDescription extends StubDescription {

	/**
	 * Both nodes are IXStatement and the constructor takes referenceNode then setupNode, so
	 * swapped arguments still compile.
	 */
	public final IXStatement _setupNode;
	public ConstructorStubDescription( 
			ExecutedTest test,
			List<IInvocationsPath> invocations, 
			IModelSourceUnit source,
			IXStatement referenceNode, 
			IXStatement setupNode, ITestGenerationContext originalContext ) {
		// Forwards the caller's context, so _originalContext is set here, unlike for method stubs.
		super( test, invocations, source, referenceNode, originalContext );
		_setupNode = setupNode;
	}

}
