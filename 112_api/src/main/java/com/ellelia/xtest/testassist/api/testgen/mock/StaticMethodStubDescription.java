package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.testassist.api.flow.ExecutedTest;
import com.ellelia.xtest.testassist.api.model.IModelSourceUnit;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXStatement;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IInvocationsPath;

import java.util.List;

/**
 * Description of method stubbing for calls on fakes.
 * This is not really pure way of describing the boundary elements.
 * More detailed information is stored in the stubs. 
 */
public class StaticMethodStubDescription extends StubDescription {
	
	/**
	 * Name of the method whose body the static stubs are tied to.
	 */
	public final String _referenceMethodName;
	public final String _mockedTypeQName; // type to which the call was made
	
	/**
	 * Unlike method stubs, this one keeps the original context of the generation.
	 */
	public StaticMethodStubDescription( ExecutedTest test, List<IInvocationsPath> invocations, 
			IXStatement referenceNode, String sReferenceMethodName, 
			IModelSourceUnit source, String sStartingTypeQualifiedName, 
			ITestGenerationContext originalContext ) {
		super( test, invocations, source, referenceNode, originalContext );
		_referenceMethodName = sReferenceMethodName;
		_mockedTypeQName = sStartingTypeQualifiedName;
	}
}
