/*
 * Carries the data for stubbing a method call on a mocked object: the common StubDescription
 * fields plus the variable name, the mocked type, the test field name, the triggering call and the
 * syntax tree of the compilation unit.
 */
package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.testassist.api.flow.ExecutedTest;
import com.ellelia.xtest.testassist.api.flow.MethodCall;
import com.ellelia.xtest.testassist.api.model.IModelSourceUnit;
import com.ellelia.xtest.testassist.api.syntaxtree.IXCompilationUnit;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXStatement;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IInvocationsPath;

import java.util.List;

/**
 * Description of method stubbing. 
 */
public class MethodStubDescription extends StubDescription {
	
	public final String _sVariableName;
	/**
	 * Filled from the constructor parameter sStartingTypeQualifiedName, not a parameter of the
	 * same name.
	 */
	public final String _mockedTypeQName; // type to which the call was made
	public final String _mockedTestFieldName;
	public final MethodCall _mockingCall;
	public final IXCompilationUnit _compilationUnit;
	
	/**
	 * Parameter order differs from the base class: referenceNode comes before invocations, and
	 * source before compilationUnit.
	 */
	public MethodStubDescription( 
			ExecutedTest test, 
			String sVariableName,
			IXStatement referenceNode,
			List<IInvocationsPath> invocations, 
			IModelSourceUnit source, 
			IXCompilationUnit compilationUnit,
			String sStartingTypeQualifiedName,
			String sMockedTestFieldName, MethodCall methodCall ) {
		// Passes null as the context, so _originalContext is always null for method stubs and any
		// reader of it must handle that.
		super( test, invocations, source, referenceNode, null );
		_sVariableName = sVariableName;
		_mockedTypeQName = sStartingTypeQualifiedName;
		_mockedTestFieldName = sMockedTestFieldName;
		_mockingCall = methodCall;
		_compilationUnit = compilationUnit;
	}
}
