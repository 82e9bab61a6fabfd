package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Root entry point for accessing the mocking adapters. 
 * It's implementation of this interface that is returned from different mocking frameworks.
 */
public interface IMockingFramework extends IParasoftService {
	/**
	 * The identifier of the framework; getName returns the name shown to users.
	 */
	public String getId();

	public String getName();
	
	public IMockGenerator getGenerator();
	
	public IMockAppender getAppender();
	
	public IMockingUpdator getUpdator();
	
	public IMockFlowInterpreter getFlowInterpreter();

	/**
	 * False for frameworks that are registered but whose adapters are not provided.
	 */
	public boolean isImplemented();
}
