/*
 * Contract for receiving precondition analysis results while graphs are iterated: outputs per CFG,
 * parse errors, failed graphs, and signals at the end of a rule and of the whole analysis.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.output.controller;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.checker.IGraphIteratorObserver;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutput;
import com.ellelia.xtest.language.api.IModelMethod;

import java.io.File;

public interface IPreconditionResultsController extends IGraphIteratorObserver {

	/**
	 * No-op controller that discards every notification; the factory returns it when neither an
	 * output file nor an output directory is configured.
	 */
	public static IPreconditionResultsController DUMMY_CONTROLLER = new IPreconditionResultsController() {

		public void onStart(ITestableInput input, ICfgIdentifier[] aIdentifiers) {}

		public void onFinished(ITestableInput input, File testableInputFile) {}

		@Override
		public void saveOutput(ICfgIdentifier identifier, PreconditionOutput preconditionOutput) {}

		@Override
		public void onRuleFinished() {}

		@Override
		public void notifyParseError(File location) {}

		@Override
		public void notifyGraphFailed(IModelMethod method) {}

		@Override
		public void onAnalyzeFinished() {}

	};

	public void onRuleFinished();

	public void saveOutput(final ICfgIdentifier identifier, final PreconditionOutput preconditionOutput);

	public void notifyParseError(final File location);

	public void notifyGraphFailed(final IModelMethod method);

	/**
	 * Called once the analysis ends; the base controller clears failed graphs and parse errors
	 * here.
	 */
	public void onAnalyzeFinished();
}
