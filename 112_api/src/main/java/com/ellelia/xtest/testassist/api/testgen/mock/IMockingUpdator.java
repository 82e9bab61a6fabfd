package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.testassist.api.flow.MethodCall;
import com.ellelia.xtest.testassist.api.model.IModelCompilationUnit;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;
import com.ellelia.xtest.testassist.api.testgen.TestCreatorException;

/**
 * Updator is an entity that allows to update set-ups created for mocks after it's 
 * test flow retracement. 
 */
public interface IMockingUpdator {
	/**
	 * Reads the value currently stubbed for brokenInvocation from the source, so that it can be
	 * updated.
	 */
	public IXExpression getStubbedValue(
			final IModelCompilationUnit source, 
			final MethodCall brokenInvocation )
					throws TestCreatorException;
}
