package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.TestCreatorException;
import com.ellelia.xtest.testassist.api.testgen.instances.IInstanceGenerator;
import com.ellelia.xtest.testassist.api.testgen.instances.InstanceContext;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IInvocationsPath;
import com.ellelia.xtest.testassist.api.testgen.preconditions.ITestPreconditions;

import java.util.List;

/**
 * Interface for mock set-ups generators. It takes all the data translates to the code lines,
 * that can be consumed by {@link IInstanceGenerator} implementation.
 * It may return the additional data on the object being under the test.
 */
public interface IMockGenerator {
	
	/**
	 * When true, the framework can reach members whatever their access modifiers.
	 */
	public boolean areAccessFlagsIgnored();
	
	public boolean isStaticMockingSupported();
	
	/**
	 * Test whether framework is able to mock provided type.
	 * @param clazz type to be tested for mocking
	 * @return <code>true</code> if the type can be mocked using the framework, <code>false</code>
	 * otherwise (e.g. if the type is final)
	 */
	public boolean isMockable( IModelType clazz ) throws ModelException;
	
	/**
	 * Test whether framework is able to mock provided method.
	 * @param method to be tested for mocking
	 * @return <code>true</code> if the method can be mocked using the framework, <code>false</code>
	 * otherwise (e.g. if the method is final)
	 */
	public boolean isMockable( IModelMethod method ) throws ModelException;

	/**
	 * Returns code lines that create a mock named variableName and set it up for the given
	 * invocations.
	 */
	public List<String> generateMock(
			final IModelType clazz,
			final String variableName,
			final List<IInvocationsPath> invocations,
			final ITestGenerationContext ctx,
			final IProgressMonitor progress ) throws ModelException;
	
	/**
	 * Returns lines making the mocked calls throw thrownType instead of returning a value.
	 */
	public List<String> generateThrowStubs(
			final String variableName,
			final List<IInvocationsPath> invocations,
			final IModelType thrownType,
			final ITestGenerationContext ctx,
			final IProgressMonitor progress ) throws ModelException;
	
	/**
	 * bUseConstructor chooses whether the thrown instance is built with a constructor via
	 * instanceGenerator.
	 */
	public List<String> generateThrowStaticStubs(
			final IInvocationsPath invocation,
			final IModelType thrownType,
			final boolean bUseConstructor,
			final IInstanceGenerator instanceGenerator,
			final ITestGenerationContext ctx,
			final IProgressMonitor progress ) throws ModelException;

	/**
	 * Stub values are built by instanceGenerator; ctx may collect the declarations they need.
	 */
	public List<String> generateStubs( 
			final String variableName, 
			final List<IInvocationsPath> paths,
			final IInstanceGenerator instanceGenerator, 
			final ITestGenerationContext ctx, 
			final IProgressMonitor progress ) throws ModelException;

	/**
	 * bCreateMethods and bUseFakes select how static calls are replaced; support depends on
	 * isStaticMockingSupported.
	 */
	public List<String> generateStaticStubs( 
			final List<IInvocationsPath> paths,
			final boolean bCreateMethods, 
			final boolean bUseFakes, 
			final ITestGenerationContext ctx, 
			final IProgressMonitor progress ) throws ModelException;
	
	/**
	 * @param clazz the external dependency that will be mocked
	 * @param ctx the instantiation context modified by the generator 
	 * @param progress the reporter about the overall progress of the test generation
	 * @return value of the object to be instantiated
	 */
	public String generateMockInstantiation( final IModelType clazz, final ITestGenerationContext ctx,
			final IProgressMonitor progress) throws ModelException;

	/**
	 * Returns the class-level setup lines needed by the framework for the methods under test.
	 */
	public List<String> setupTestClass( 
			final IModelUnit sourcetestClass,
			final List<? extends IModelMethod> methodsToTest,
			final ITestPreconditions preconditions,
			final ITestGenerationContext ctx ) throws TestCreatorException;

	/**
	 * After all precondition calls are created, mocks generator must produce 
	 * the instance of the tested object used in testing method execution in
	 * the test.
	 *
	 * @param sourceTestClass the selected class being under the test
	 * @param testedMethod the reference to the method being under the test
	 * @param preconditions set of calls to be done on the object before test
	 * method execution to bring it into state required by testing method
	 * 
	 * @return the expression to which the object is assigned
	 */
	public InstanceContext generateObjectUnderTest( IModelUnit sourceTestClass,
			IModelMethod testedMethod, ITestPreconditions preconditions,
			IInstanceGenerator instanceGenerator, ITestGenerationContext ctx );
}
