/*
 * Gathers the results reported during a test run into counters and prints a summary to the console
 * when the report is closed. openReport zeroes the numeric counters, and processedNext counts
 * in-scope inputs as an iterator walks them. reportResult sends each result first through
 * per-class statistics, then through a suppression check, and only unsuppressed results reach the
 * setup-problem, static-violation and execution counters. closeReport counts the configured rules,
 * writes the deduplicated setup problems to a registered temporary file, prints totals, coverage
 * and elapsed time, and logs the per-class statistics. All state lives in instance fields shared
 * by these callbacks, and closeReport must come last because it stops the stopwatch.
 */
package com.ellelia.jtest.controller.internal.simple.impl;

import com.google.common.base.Stopwatch;
import com.ellelia.jtest.common.api.IJtestContextRelatedDataCollectorService;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.jtest.controller.api.exceptions.SetupFileRegistrationException;
import com.ellelia.jtest.standards.rules.framework.RuleSingleSetupProblem;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.iterators.ListenableIteratorWrapper;
import com.ellelia.xtest.common.math.UMath;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.ICoverageMetricsProvider;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.IExecutionResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Acts as both the result reporter and an iterator listener, so one instance sees scoped inputs as
 * they are iterated and results as they arrive.
 */
public class SimpleResultReporter implements IResultReporterService,
		ListenableIteratorWrapper.IIteratorWrapperListener<ITestableInput> {

	private final IJtestApplicationContext _context;
	/**
	 * When true, prepareCoverageInfo returns null and the coverage line is left out of the
	 * summary.
	 */
	private final boolean _skipCoverageReport;

	// Counters
	// Scoped
	private int _iScopedFiles = 0;
	// Static analysis
	private final HashSet<String> _violatedRulesIds;
	/**
	 * Number of enabled non-metrics rules, computed only in processRulesState at close, so it
	 * stays zero until closeReport runs.
	 */
	private int _iSelectedRulesAmount = 0;
	/**
	 * Counts every unsuppressed rule violation, including repeats of the same rule; distinct rule
	 * ids are collected separately in _violatedRulesIds.
	 */
	private int _iStaticViolation = 0;
	/**
	 * Incremented inside isSuppressed, only for suppressed results that are rule violations.
	 */
	private int _iSuppressedStaticViolation = 0;
	/**
	 * Counts unsuppressed execution violations, not failed execution results.
	 */
	private int _iUnitTestFailures = 0;
	// Execution
	private int _iExecutionPassed = 0;
	/**
	 * Failed and incomplete counts are deduplicated by test case id through the sets below, while
	 * the passed count is not.
	 */
	private int _iExecutionFailed = 0;
	private int _iExecutionIncomplete = 0;

	/**
	 * Counts per result class string; being a TreeMap, the debug dump in closeReport comes out
	 * sorted by key.
	 */
	private final Map<String, Integer> _hKeyCounter;

	/**
	 * Read once from the "jtest.showresults" preference; only a value of "true", ignoring case,
	 * turns on per-result console output in process.
	 */
	private final boolean _bShouldPrintResults;
	/** Timer which measures execution time */
	private final Stopwatch _stopwatch;
	/**
	 * Test case ids already counted as incomplete or failed; a null id is stored as an empty
	 * string.
	 */
	private final Set<String> _incompleteTestCases = new HashSet<>();
	private final Set<String> _failedTestCases = new HashSet<>();

	public static final String DEFAULT_FORMAT_VAL = "{3}: {4}{6}{0}: {2,number,#}{6}";

	/**
	 * Keyed by calculateHashForSetupProblem; as a LinkedHashMap it writes problems in first-seen
	 * order, and a later problem with the same key replaces the value but keeps the original
	 * position.
	 */
	private Map<Integer, ISetupResult> _setupProblems;

	/**
	 * The stopwatch is expected to be running already; closeReport stops it and reports its
	 * elapsed whole seconds.
	 */
	public SimpleResultReporter(IJtestApplicationContext context, Stopwatch stopwatch, boolean skipCoverageReport) {
		_context = context;
		_hKeyCounter = new TreeMap<String, Integer>();
		_violatedRulesIds = new HashSet<String>();
		_stopwatch = stopwatch;
		_bShouldPrintResults = Boolean.parseBoolean(_context.getPreference("jtest.showresults"));
		_setupProblems = new LinkedHashMap<Integer, ISetupResult>();
		_skipCoverageReport = skipCoverageReport;
	}

	/**
	 * Called when the report is to be closed.
	 * 
	 * @param monitor
	 * - the progress monitor used to support execution progress monitoring.
	 */
	@Override
	public void closeReport(IProgressMonitor monitor) {
		monitor.startTask();

		// Runs before the console output because the violated-rules line prints
		// _iSelectedRulesAmount, which only this call sets.
		processRulesState(_context);
		_generateSetupProblemsFile();

		boolean bMetricsEnabled = false;
		int iEnabledMetricsAmount = 0;
		// The metrics line depends on this optional service; without it, metrics are reported as
		// none.
		IJtestContextRelatedDataCollectorService contextDataCollector = ServiceUtil.getService(
				IJtestContextRelatedDataCollectorService.class, _context);
		if (contextDataCollector != null) {
			bMetricsEnabled = contextDataCollector.getTestingSessionHistory().isMetricsEnabled();
			iEnabledMetricsAmount = contextDataCollector.getTestingSessionHistory().getEnabledMetricsAmount();
		}

		_context.getConsole().writeln(Messages.SimpleReporter_FILES_IN_SCOPE + _iScopedFiles, MessageSeverity.HIGH);
		_context.getConsole().writeln(
				Messages.getFormatted(Messages.SimpleReporter_RULES_VIOLATED, getViolatedRulesAmount(),
						_iSelectedRulesAmount), MessageSeverity.HIGH);
		if (bMetricsEnabled) {
			_context.getConsole().writeln(Messages.SimpleReporter_METRICS_ENABLED + iEnabledMetricsAmount,
					MessageSeverity.HIGH);
		}
		else {
			_context.getConsole().writeln(Messages.SimpleReporter_METRICS_ENABLED_NONE, MessageSeverity.HIGH);
		}
		_context.getConsole().writeln(Messages.SimpleReporter_STATIC_ANALYSIS_VIOLATIONS + getStaticViolationAmount(),
				MessageSeverity.HIGH);
		_context.getConsole().writeln(
				Messages.SimpleReporter_SUPPRESSED__VIOLATIONS + getSuppressedStaticViolationAmount(),
				MessageSeverity.HIGH);
		_context.getConsole().writeln(Messages.SimpleReporter_UNIT_TEST_FAILURES + getUnitTestFailures(),
				MessageSeverity.HIGH);
		_context.getConsole()
				.writeln(Messages.SimpleReporter_EXECUTED_TEST_CASES + getExecutedTestCases(), MessageSeverity.HIGH);
		// The passed, failed and incomplete breakdown is printed only when at least one test case
		// was counted.
		if (getExecutedTestCases() > 0) {
			_context.getConsole().writeln(Messages.SimpleReporter_INDENTATION_PASSED + getExecutionPassed(),
					MessageSeverity.HIGH);
			_context.getConsole().writeln(Messages.SimpleReporter_INDENTATION_FAILED + getExecutionFailed(),
					MessageSeverity.HIGH);
			_context.getConsole().writeln(Messages.SimpleReporter_INDENTATION_INCOMPLETE + getExecutionIncomplete(),
					MessageSeverity.HIGH);
		}
		// Null when coverage is skipped or a coverage service or session manager is missing; the
		// coverage line is then omitted.
		CoverageInfo coverageInfo = prepareCoverageInfo();
		if (coverageInfo != null) {
			_context.getConsole().writeln(
					String.format(Messages.SimpleReporter_COVERAGE__FORMAT, coverageInfo.getCoveredLines(),
							coverageInfo.getCoverableLines(), coverageInfo.getCoveragePercent()), MessageSeverity.HIGH);
		}

		// Guava's Stopwatch.stop throws IllegalStateException when the stopwatch is already
		// stopped, so closeReport can only run once per running stopwatch.
		_stopwatch.stop();
		// Elapsed time is truncated to whole seconds, so 2.9 seconds prints as 2.
		long execTime = _stopwatch.elapsed(TimeUnit.SECONDS);
		_context.getConsole().writeln(NLS.bind(Messages.SimpleReporter_EXECUTION_TIME, execTime), MessageSeverity.HIGH);
		Logger.getLogger().debug("Result statistics:");
		for (Map.Entry<String, Integer> each : _hKeyCounter.entrySet()) {
			Logger.getLogger().debug("- " + each.getKey() + " : " + each.getValue());
		}
		monitor.endTask();
	}

	/**
	 * Sum of the three counters; for example 5 passed, 2 failed and 1 incomplete gives 8.
	 */
	public int getExecutedTestCases() {
		return getExecutionPassed() + getExecutionFailed() + getExecutionIncomplete();
	}

	public int getExecutionFailed() {
		return _iExecutionFailed;
	}

	public int getExecutionIncomplete() {
		return _iExecutionIncomplete;
	}

	public int getExecutionPassed() {
		return _iExecutionPassed;
	}

	@Override
	public String getId() {
		return SimpleResultReporter.class.getName();
	}

	public int getStaticViolationAmount() {
		return _iStaticViolation;
	}

	public int getSuppressedStaticViolationAmount() {
		return _iSuppressedStaticViolation;
	}

	public int getUnitTestFailures() {
		return _iUnitTestFailures;
	}

	/**
	 * Called when the report is to be open.
	 * 
	 * @param controllerInfo
	 * - an object that allows querying information about the controller
	 * application.
	 */
	@Override
	public void openReport(IControllerInfo controllerInfo) {
		// Resets only the numeric counters; violated rule ids, per-class statistics, seen test
		// case ids and setup problems keep their contents.
		_iScopedFiles = 0;
		_iStaticViolation = 0;
		_iSuppressedStaticViolation = 0;
		_iUnitTestFailures = 0;
		_iExecutionPassed = 0;
		_iExecutionFailed = 0;
		_iExecutionIncomplete = 0;
	}

	@Override
	public void processedNext(ITestableInput item) {
		// Only inputs that scope attributes mark as accepted are counted.
		if (ScopeAttributes.isAccepted(item)) {
			_iScopedFiles++;
		}
	}

	/**
	 * Called when a new result has been received.
	 * 
	 * @param result
	 * - the analysis result.
	 * 
	 * @param monitor
	 * - the progress monitor used to support execution progress monitoring.
	 */
	@Override
	public void reportResult(IResult result, IProgressMonitor monitor) {
		// process runs before the suppression check, so every result, suppressed or not, is
		// counted in statistics and may be printed.
		process(result);
		// isSuppressed also increments the suppressed-violation counter, so it must be called
		// exactly once per result.
		if (isSuppressed(result)) {
			return;
		}
		_collectSetupProblems(result);
		collectStaticViolation(result);
		collectExecutionViolation(result);
	}

	int getViolatedRulesAmount() {
		return _violatedRulesIds.size();
	}

	private void collectExecutionViolation(IResult result) {
		if (result instanceof IExecutionResult) {
			IExecutionResult execResult = (IExecutionResult) result;

			// Results whose "hasTestCases" attribute is exactly "true" are left out of all three
			// execution counts.
			final boolean hasTestCases = "true".equals(execResult.getAttribute("hasTestCases"));
			final String testCaseId = execResult.getTestCaseId();

			switch (execResult.getStatus()) {
				case Passed:
					if (!hasTestCases) {
						_iExecutionPassed++;
					}
					break;
				case Failed:
					// Each failed test case id is counted once; later failure reports for the same
					// id are ignored.
					if (!hasTestCases && !_failedTestCases.contains(testCaseId)) {
						_failedTestCases.add(testCaseId != null ? testCaseId : "");
						_iExecutionFailed++;
					}
					break;
				case Incomplete:
					if (!hasTestCases && !_incompleteTestCases.contains(testCaseId)) {
						_incompleteTestCases.add(testCaseId != null ? testCaseId : "");
						_iExecutionIncomplete++;
					}
					break;
				// Any other status is only logged as a warning and counts nowhere.
				default:
					Logger.getLogger().warn("Execution result without status: " + execResult.toString());
			}

		}
	}

	private void collectStaticViolation(IResult result) {
		// The two checks are independent, so a result implementing both interfaces would be
		// counted in both counters.
		if (result instanceof IRuleViolation) {
			_iStaticViolation++;
			IRuleViolation ruleViolation = (IRuleViolation) result;
			_violatedRulesIds.add(ruleViolation.getRuleId());
		}
		if (result instanceof IExecutionViolation) {
			_iUnitTestFailures++;
		}
	}

	/**
	 * Collects setup problems, keeping one per distinct message and errors
	 */
	private void _collectSetupProblems(IResult result) {
		if (result instanceof ISetupResult) {
			ISetupResult setupResult = (ISetupResult) result;
			// Problems with equal message and errors get the same key, so only the last such
			// result reported is kept.
			Integer hash = calculateHashForSetupProblem(setupResult);
			_setupProblems.put(hash, setupResult);
		}
	}

	/**
	 * Calculates hash for setupProblem, using only message and errors
	 */
	private Integer calculateHashForSetupProblem(ISetupResult setupResult) {
		// Objects.hash of one value equals 31 plus that value's hash, so a null message and null
		// errors give 31 * 31 + 0 = 961.
		int result = Objects.hash(setupResult.getMessage());
		result = 31 * result + Arrays.hashCode(setupResult.getErrors());
		return result;
	}

	/**
	 * Builds "name [startLine:startOffset-endLine:endOffset]", using "N/A" when there is no input
	 * and omitting the bracket when there is no range, for example "Foo.java [12:4-12:20]".
	 */
	private String getLocation(IResultLocation location) {
		StringBuffer sb = new StringBuffer("");
		String sFileName = "N/A";
		ITestableInput testableInput = location.getTestableInput();
		if (testableInput != null) {
			sFileName = testableInput.getName();
		}
		sb.append(sFileName);
		ISourceRange range = location.getSourceRange();
		if (range != null) {
			sb.append(" [").append(range.getStartLine()).append(':').append(range.getStartLineOffset()).append('-')
					.append(range.getEndLine()).append(':').append(range.getEndLineOffset()).append(']');
		}
		return sb.toString();
	}

	private boolean isSuppressed(IResult result) {
		boolean bSuppressed = false;
		// Any non-null "suppr.type" attribute marks a result as suppressed, whatever its value;
		// results that are not attributed are never suppressed.
		if (result instanceof IAttributedResult) {
			IAttributedResult attributedResult = (IAttributedResult) result;
			String attribute = attributedResult.getAttribute("suppr.type");
			bSuppressed = (attribute != null);

			if (bSuppressed && result instanceof IRuleViolation) {
				_iSuppressedStaticViolation++;
			}
		}
		return bSuppressed;
	}

	/**
	 * Logs the enabled state of every rule the rules service knows and stores how many enabled
	 * rules are not metrics rules.
	 */
	private void processRulesState(IJtestApplicationContext context) {
		int iSelectedRulesAmount = 0;
		IRulesService rulesService = ServiceUtil.getService(IRulesService.class, context);
		if (rulesService == null) {
			Logger.getLogger().error("Rules service is unavailable, cannot provide summary info.");
			// Returning early leaves _iSelectedRulesAmount at its previous value.
			return;

		}
		ITestConfiguration testConfiguration = context.getTestConfiguration();
		Properties prop = null;
		if (testConfiguration != null) {
			prop = testConfiguration.getProperties();
		}

		List<IRuleDescription> cRuleDescription = rulesService.getRules();
		for (IRuleDescription ruleDescription : cRuleDescription) {
			final String sRuleId = ruleDescription.getRuleId();
			final String sAnalyserId = ruleDescription.getAnalyzerId();

			final String sProviderId = ruleDescription.getProviderId();

			String sOriginalRuleId = null;
			if (ruleDescription instanceof IMappedRuleDescription) {
				IMappedRuleDescription mapped = (IMappedRuleDescription) ruleDescription;
				sOriginalRuleId = mapped.getOriginal().getRuleId();
			}

			boolean bConfigurationState = false;
			if (prop != null) {
				// A rule counts as enabled only when the configuration property named by its id
				// parses as true; a missing property or a missing configuration means disabled.
				bConfigurationState = Boolean.parseBoolean(prop.getProperty(ruleDescription.getRuleId()));
			}
			String sMessage = "Rule: " + sRuleId + " from: " + sAnalyserId + ", " + sProviderId + " is enabled: "
					+ bConfigurationState;
			if (sOriginalRuleId != null) {
				sMessage += "(original rule id: " + sOriginalRuleId + ")";
			}
			Logger.getLogger().debug(sMessage);
			// Rules whose analyzer id contains "metrics" are logged but not counted, even when
			// enabled.
			if (!isMetricAnalyser(sAnalyserId) && bConfigurationState) {
				iSelectedRulesAmount++;
			}
		}
		_iSelectedRulesAmount = iSelectedRulesAmount;
	}

	private boolean isMetricAnalyser(String sAnalyserId) {
		if (sAnalyserId != null && sAnalyserId.contains("metrics")) {
			return true;
		}
		return false;
	}

	private static class CoverageInfo {
		private int _iCoverable = 0;
		private int _iCovered = 0;

		public CoverageInfo(int iCoverable, int iCovered) {
			_iCoverable = iCoverable;
			_iCovered = iCovered;
		}

		public int getCoverableLines() {
			return _iCoverable;
		}

		/**
		 * With zero coverable lines it returns 0 instead of calling UMath.roundedPercent, for
		 * example 0 of 0 gives 0.
		 */
		public int getCoveragePercent() {
			if (getCoverableLines() == 0) {
				return 0;
			}
			return UMath.roundedPercent(getCoveredLines(), getCoverableLines());
		}

		public int getCoveredLines() {
			return _iCovered;
		}
	}

	private CoverageInfo prepareCoverageInfo() {
		if (_skipCoverageReport) {
			return null;
		}

		ICoverageService coverageService = ServiceUtil.getService(ICoverageService.class, _context);
		if (coverageService == null) {
			return null;
		}

		ICoverageSessionManager coverageManager = coverageService.getSessionManager();
		if (coverageManager == null) {
			return null;
		}

		// The provider's total metric supplies total as the coverable lines and num as the covered
		// lines.
		ICoverageMetricsProvider staProv = coverageManager.getMetricsProvider("LC");
		CoverageMetric staMetric = staProv.getTotalMetric();

		return new CoverageInfo(staMetric.getTotal(), staMetric.getNum());
	}

	private void process(IResult result) {
		// Class.toString() adds a "class " or "interface " prefix, so keys differ from the plain
		// class name used below.
		String sKey = result.getClass().toString();
		Integer iCounter = _hKeyCounter.get(sKey);
		if (iCounter == null) {
			iCounter = 0;
		}
		iCounter += 1;
		_hKeyCounter.put(sKey, iCounter);

		if (!_bShouldPrintResults) {
			return;
		}

		// An extra debug line is written only for result classes whose name contains "jtest".
		if (result.getClass().getName().contains("jtest")) {
			Logger.getLogger().debug("IResult [" + result.getClass().getName() + "]:" + result);
		}

		StringBuilder sb = new StringBuilder("ResultReporter - ");
		if (result instanceof IRuleViolation) {
			IRuleViolation ruleViolation = (IRuleViolation) result;
			sb.append(MessageFormat.format("Rule Violation at: {0}, ruleId: {1}, msg: {2}",
					getLocation(ruleViolation.getResultLocation()), ruleViolation.getRuleId(),
					ruleViolation.getMessage()));
		}
		else if (result instanceof IExecutionViolation) {
			IExecutionViolation executionViolation = (IExecutionViolation) result;

			sb.append(MessageFormat.format("Execution Violation at: {0}, testId: {1}, testCaseId: {2}, msg: {3}",
					getLocation(executionViolation.getResultLocation()), executionViolation.getTestId(),
					executionViolation.getTestCaseId(), executionViolation.getMessage()));
		}
		else if (result instanceof IExecutionResult) {
			IExecutionResult executionResult = (IExecutionResult) result;
			sb.append(MessageFormat.format("Execution Result: {0}, testId: {1}, testCaseId: {2}, msg: {3}",
					executionResult.getStatus().name(), executionResult.getTest().getId(),
					executionResult.getTestCaseId(), executionResult.getMessage()));
		}
		else if (result instanceof IMetricsResult) {
			sb.append(result.toString());
		}
		else {
			// Other result types are counted in the statistics but not printed.
			return;
		}
		_context.getConsole().writeln(sb.toString(), MessageSeverity.HIGH);
	}

	private void _registerSetupProblemsFile() {
		try {
			// A new temporary file is created and registered on each call, before the lookup below
			// reads it back.
			File tmpSetupProblemsFile = FileUtil.createTempFile(_context, "setup_problems_");
			_context.registerSetupProblemFile(tmpSetupProblemsFile);
		}
		catch (IOException exc) {
			Logger.getLogger().error("Cannot create temporary setup problems file, skipping...", exc);
		}
	}

	private void _generateSetupProblemsFile() {
		_registerSetupProblemsFile();

		File resultFile = null;
		FileWriter writer = null;
		try {
			// If registration failed, this lookup throws SetupFileRegistrationException and
			// nothing is written.
			resultFile = _context.getSetupProblemFile();
			writer = new FileWriter(resultFile);
			for (Map.Entry<Integer, ISetupResult> resultPair : _setupProblems.entrySet()) {
				ISetupResult result = resultPair.getValue();
				String message = null;
				if (result instanceof RuleSingleSetupProblem) {
					message = _prepareRuleSingleSetupProblemMessage((RuleSingleSetupProblem) result);
				}
				else {
					message = result.toString();
				}
				writer.write(message);
				writer.write(IStringConstants.LINE_SEPARATOR);
			}
			writer.flush();
		}
		catch (SetupFileRegistrationException exc) {
			Logger.getLogger().error("Setup problems file is not registered, skipping...", exc);
		}
		catch (IOException exc) {
			Logger.getLogger().error("Error during working with file, skipping...", exc);
		}
		finally {
			// Runs on every path, including when the writer was never created because an exception
			// was thrown earlier.
			IOUtils.close(writer);
		}
	}

	/**
	 * Prepare special message for RuleSingleSetupProblems
	 * 
	 * @param result
	 *            RuleSingleSetupProblem object
	 * @return RuleSingleSetupProblem message followed by its errors
	 */
	private String _prepareRuleSingleSetupProblemMessage(RuleSingleSetupProblem result) {
		// Errors are appended back to back after a single "\n\t", so errors "a" and "b" produce
		// "message\nErrors: \n\tab".
		StringBuffer sb = new StringBuffer();
		sb.append(result.getMessage());
		sb.append("\nErrors: \n\t");
		for (String error : result.getErrors()) {
			sb.append(error);
		}

		return sb.toString();
	}
}
