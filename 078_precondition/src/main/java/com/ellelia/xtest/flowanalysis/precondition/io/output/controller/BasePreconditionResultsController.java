/*
 * Turns controller notifications into calls on the outputs collector that each subclass supplies:
 * parse errors are recorded by file path, failed graphs by method signature, and outputs together
 * with their CFG identifier.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.output.controller;

import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutput;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutputsCollector;
import com.ellelia.xtest.flowanalysis.precondition.utils.UPrecondition;
import com.ellelia.xtest.language.api.IModelMethod;

import java.io.File;

public abstract class BasePreconditionResultsController implements IPreconditionResultsController {

	/**
	 * Subclasses return their singleton collector, and each notification method below goes to it.
	 */
	protected abstract PreconditionOutputsCollector getOutputsCollector();

	@Override
	public void notifyParseError(final File location) {
		String sLocation = UPrecondition.getFilePath(location);
		getOutputsCollector().appendParseErrorFile(sLocation);
	}

	@Override
	public void notifyGraphFailed(final IModelMethod method) {
		String signature = UPrecondition.getSignature(method);
		getOutputsCollector().appendFailedGraph(signature);
	}

	@Override
	public void saveOutput(final ICfgIdentifier identifier, final PreconditionOutput preconditionOutput) {
		getOutputsCollector().appendOutput(identifier, preconditionOutput);
	}

	/**
	 * Only failed graphs and parse errors are cleared; collected outputs stay until the subclass
	 * writes or removes them.
	 */
	@Override
	public void onAnalyzeFinished() {
		getOutputsCollector().clearFailedGraphsAndParseErrors();
	}

}
