package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.testassist.api.flow.ExecutedTest;
import com.ellelia.xtest.testassist.api.model.IModelSourceUnit;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXStatement;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IInvocationsPath;

import java.util.List;

/**
 * Base description of any environment dependency stubbing. 
 * It's extended by variants that constructs different stubbing type.
 * However, a better solution would be to incorporate the concept 
 * of manipulator for stubbed dependencies. 
 * It should also carry the global information on the desired final target 
 * of the stub (what variable it should appear in).
 */
public abstract class StubDescription {
	/**
	 * All fields are final, but the invocation list is stored as passed, so a caller that keeps
	 * the list can still change it.
	 */
	public final ExecutedTest _test;
	public final List<IInvocationsPath> _invocations;
	public final IModelSourceUnit _source; // source file to be stubbed
	public final IXStatement _referenceNode;
	/**
	 * May be null; MethodStubDescription always passes null here.
	 */
	public final ITestGenerationContext _originalContext;
	
	public StubDescription( ExecutedTest test, List<IInvocationsPath> invocations, 
			IModelSourceUnit source, IXStatement referenceNode, ITestGenerationContext ctx ) {
		_test = test;
		_invocations = invocations;
		_source = source;
		_referenceNode = referenceNode;
		_originalContext = ctx;
	}
}
