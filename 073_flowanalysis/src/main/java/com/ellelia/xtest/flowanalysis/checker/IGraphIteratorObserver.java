package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

import java.io.File;

/**
 * Notified around control flow graph building for one input: first with the identifiers to build,
 * then with the file holding the finished graphs.
 */
public interface IGraphIteratorObserver {

	/**
	 * Method after starting building cfgs
	 */
	void onStart(ITestableInput input, ICfgIdentifier[] identifiers);

	/**
	 * Method after finishing building cfgs
	 */
	void onFinished(ITestableInput input, File graphs);

}
