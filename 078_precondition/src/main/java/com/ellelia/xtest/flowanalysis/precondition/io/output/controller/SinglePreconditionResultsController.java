/*
 * Writes all precondition outputs held in the shared single collector to one configured output
 * file each time a rule finishes. Outputs are cleared after each write, while failed graphs and
 * parse errors build up until onAnalyzeFinished, so each write includes all of them seen so far.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.output.controller;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.io.PreConditionWriter;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutput;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutputsCollector;
import com.ellelia.xtest.flowanalysis.precondition.io.output.SinglePreconditionOutputsCollector;

import java.io.File;
import java.util.List;
import java.util.Set;

public class SinglePreconditionResultsController extends BasePreconditionResultsController {

	public static final SinglePreconditionResultsController INSTANCE = new SinglePreconditionResultsController();

	private final SinglePreconditionOutputsCollector _outputsCollector = SinglePreconditionOutputsCollector.INSTANCE;

	private SinglePreconditionResultsController() {}

	@Override
	protected PreconditionOutputsCollector getOutputsCollector() {
		return _outputsCollector;
	}

	@Override
	public void onRuleFinished() {
		String sUtaOutputFile = FAGlobalProperties.INSTANCE.getUtaOutputFile();
		// Without an output file nothing is written, and the outputs stay collected for a later
		// call.
		if (sUtaOutputFile == null) {
			return;
		}
		List<PreconditionOutput> result = _outputsCollector.getOutputs();
		Set<String> signatureFailedGraphs = _outputsCollector.getSignatureFailedGraphs();
		Set<String> filesWithParseError = _outputsCollector.getFilesWithParseError();
		PreConditionWriter.INSTANCE.write(result, signatureFailedGraphs, filesWithParseError, new File(sUtaOutputFile));
		// Cleared only after the write, so outputs saved during the next rule start from an empty
		// list.
		_outputsCollector.clearOutputs();
	}

	/**
	 * Per-input events are ignored; this controller writes only when a rule ends.
	 */
	public void onFinished(final ITestableInput input, final File testableInputFile) {}

	public void onStart(final ITestableInput input, final ICfgIdentifier[] aIdentifiers) {}

}
