package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.testassist.api.flow.FlowTreeInputData;
import com.ellelia.xtest.testassist.api.flow.MethodCall;
import com.ellelia.xtest.testassist.api.flow.info.InstanceInfo;
import com.ellelia.xtest.testassist.api.flow.info.MethodInfo;

/**
 * Interface provides access to the implementation specific to mocking framework 
 */
public interface IMockFlowInterpreter {

	/**
	 * Gives the name of the class mocked by the given creator call.
	 */
	public String getMockedClassName( final MethodCall mockedCreator );

	public boolean isMocked( String sTypeName );

	/**
	 * Finds the mocked type behind a broken reference, using the recorded flow data.
	 */
	public String getMockedClassType( final FlowTreeInputData data, final InstanceInfo brokenReference );

	public boolean isCallOnMock( final MethodCall brokenAssertion );

	public boolean isMocking( final MethodCall possibleMock );

	/**
	 * Returns the call that created the mock used by methodCall.
	 */
	public MethodCall findMocking( final MethodCall methodCall );

	public boolean isMockedByFramework( final MethodCall possibleMock );

	public String getMockFieldName( final MethodCall mockingCall );

	public boolean isStubbedCall( final MethodCall possibleMock );

	public boolean isStubbing( final MethodCall possibleStubbing );

	/**
	 * Searches the previous siblings-subtrees for stubbing calls associated with
	 * the same mock as the given call.
	 * @param call the mocked method call
	 * @return the method call or <code>null</code> if such one cannot be found 
	 */
	public MethodCall findStubbing( final MethodCall call );

	/**
	 * Gives the real method behind a call made on a mock.
	 */
	public MethodInfo getMethodCalledOnMock( final MethodCall possibleMock );

	public boolean isVerifying( final MethodCall possibleMock );
}
