package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collection;

/**
 * Interface use to run inputs processing in parallel.
 */
public interface IParallelIterator {

	/**
	 * Iterate on list of input and apply them on checker engine.
	 * 
	 * @param inputs
	 *            list of inputs to process
	 * @param progress
	 *            progress monitor
	 * @param serviceContext
	 *            parasoft service context
	 */
	void iterateInputs(Collection<ITestableInput> inputs, IProgressMonitor progress, IParasoftServiceContext serviceContext);

}
