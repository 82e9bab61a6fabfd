package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.flow.ExecutedTest;
import com.ellelia.xtest.testassist.api.flow.MethodCall;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.TestCreatorException;
import com.ellelia.xtest.testassist.api.testgen.manipulations.ISourceManipulationDescription;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IInvocationsPath;

import java.util.List;

/**
 * Prepares mocking boundary elements and performs appending these elements into
 * source file. The implementation of this interface can contain the specific
 * code for appending stubs for the third party frame works.
 */
public interface IMockAppender {

	/**
	 * Builds a description for stubbing an instance call; variableName names the mock the stubs
	 * are put on.
	 */
	StubDescription prepareStub( 
			final ExecutedTest test, 
			final String sStartingTypeQualifiedName, // type to which the call was made
			final MethodCall methodCall, // source of stubbing
			final MethodCall brokenInvocation, // source of stubbing
			final List<IInvocationsPath> paths, // invocations triggered in the source
			final String variableName ) throws TestCreatorException;

	/**
	 * Static variant: there is no variable and no broken invocation, because the call is not made
	 * on an instance.
	 */
	StubDescription prepareStaticStub( 
			final ExecutedTest test, 
			final String sStartingTypeQualifiedName, // type to which the call was made
			final MethodCall methodCall, // source of stubbing
			final List<IInvocationsPath> paths ) throws TestCreatorException;

	/**
	 * Writes the stub described by stubDescription into its source unit.
	 */
	void appendStub( final StubDescription stubDescription, final IProgressMonitor progress ) 
			throws TestCreatorException;
	
	/**
	 * Prepare the set of source modifiers that are added to the boundary description
	 * and will be passed to the source manipulation engine.
	 * @param boundary the boundary description with potential stubs or mocks
	 * @param ctx original position within the test that is modified
	 * @param progress progress of the operation
	 * @return set of source manipulations that represent source 
	 */
	List<ISourceManipulationDescription> collectSourceManipulations( final StubDescription boundary,
			final ITestGenerationContext ctx, final IProgressMonitor progress ) throws TestCreatorException;
}
