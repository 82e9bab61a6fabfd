/*
 * Writes precondition results as one JSON file per testable input into the configured output
 * directory. onStart registers the input's CFG identifiers with the per-input collector, so
 * outputs saved later can be grouped under that input. onFinished takes those outputs out of the
 * collector and writes them with the failed-graph and parse-error sets.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.output.controller;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.common.Logger;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.io.PreConditionWriter;
import com.ellelia.xtest.flowanalysis.precondition.io.UPreconditionCollector;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutput;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutputsCollector;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutputsPerInputCollector;

import java.io.File;
import java.util.List;
import java.util.Set;

public class PreconditionResultsPerInputController extends BasePreconditionResultsController {

	public static final PreconditionResultsPerInputController INSTANCE = new PreconditionResultsPerInputController();

	private final PreconditionOutputsPerInputCollector _outputsCollector = PreconditionOutputsPerInputCollector.INSTANCE;

	private PreconditionResultsPerInputController() {}

	@Override
	protected PreconditionOutputsCollector getOutputsCollector() {
		return _outputsCollector;
	}

	/**
	 * Nothing to do per rule, since writing happens per input in onFinished.
	 */
	@Override
	public void onRuleFinished() {}

	public void onStart(final ITestableInput input, final ICfgIdentifier[] aIdentifiers) {
		_outputsCollector.appendCfgIdToInput(input, aIdentifiers);

	}

	public void onFinished(final ITestableInput input, final File testableInputFile) {
		String sUtaOutputDir = FAGlobalProperties.INSTANCE.getUtaOutputDir();
		// Returns without writing if no directory is configured, leaving this input's outputs in
		// the collector.
		if (sUtaOutputDir == null) {
			return;
		}
		String sFileName = UPreconditionCollector.getKey(testableInputFile) + ".json";
		try {
			File utaOutputDir = new File(sUtaOutputDir);
			utaOutputDir.mkdirs();
			List<PreconditionOutput> result = _outputsCollector.getAndRemoveOutputs(input);
			// These sets are read but not removed, so each input file written before
			// onAnalyzeFinished holds all of them gathered so far.
			Set<String> signatureFailedGraphs = _outputsCollector.getSignatureFailedGraphs();
			Set<String> filesWithParseError = _outputsCollector.getFilesWithParseError();
			PreConditionWriter.INSTANCE.write(result, signatureFailedGraphs, filesWithParseError, new File(utaOutputDir, sFileName));
		} catch (SecurityException e) {
			Logger.INSTANCE.error(e);
		}
	}

}
