/*
 * Turns the test session's callbacks into results and violations for every IResultReporterService
 * found through ServiceUtil. The callbacks are expected in order: beginSession opens the reports,
 * and beginTestClassInvocation sets the current suite. beginTestInvocation then creates the
 * current test case and queues its violations, and beginAction queues violations for healed
 * actions. endTestInvocation builds the test's result, runs it through the post-processors,
 * reports it with the queued violations and clears the queue. Finally endSession closes the
 * reports. The testSuite and testCase fields and the violations list carry state between these
 * calls, so a test callback needs a class invocation to have run before it.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.selenic.session.ApplitoolsMetaData;
import com.ellelia.selenic.session.AvgExecTimeCalculator;
import com.ellelia.selenic.session.CachingTestAction;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ITestClassInvocation;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.SuiteMetaData;
import com.ellelia.selenic.session.TestMetaData;
import com.ellelia.selenic.session.TestPerformanceBenchmarking;
import com.ellelia.selenic.session.TimeMetaData;
import com.ellelia.selenic.session.WorkItem;
import com.ellelia.selenic.session.processor.AnalyzerSettings;
import com.ellelia.selenic.session.processor.ApplitoolsSessionResults;
import com.ellelia.selenic.session.processor.ILocatorRecommendation;
import com.ellelia.selenic.session.processor.ISessionHandler;
import com.ellelia.selenic.session.processor.ITestResult;
import com.ellelia.selenic.session.processor.SelenicSessionResults;
import com.ellelia.selenic.session.processor.TestSessionResults;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestLocationInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class XMLReportWriter implements ISessionHandler {

    private final List<IResultReporterService> reporters;
    private final ITestIdentifierService testIdentifierService;
    private final IIssueTrackingTagsService issueTrackingTagsService;

    private final List<IResultPostProcessorService> processors;
    private final List<IExecutionViolation> violations;

    private final IParasoftServiceContext context;

    private SelenicTestSuite testSuite;
    private SelenicTestCase testCase;

    /**
     * Fills defaults into the caller's Properties object, so the caller sees them after
     * construction.
     */
    public XMLReportWriter(File xmlReportFile, Properties properties) throws IOException {
        if (!properties.containsKey("report.location")) { //$NON-NLS-1$
            // getCanonicalFile may throw IOException, which the constructor passes on; a relative
            // "out/report.xml" yields the absolute path of its "out" directory.
            properties.setProperty("report.location", xmlReportFile.getCanonicalFile().getParent()); //$NON-NLS-1$
        }
        if (!properties.containsKey("session.tag")) { //$NON-NLS-1$
            // Stored as the literal template text, since nothing here resolves the ${...}
            // variables.
            properties.setProperty("session.tag", "${dtp_project}-${exec_env}"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        context = SelenicDtpServicesProvider.getInstance().getContext();

        // Services are looked up once per writer; the post-processors are fetched without the
        // context, while the reporters and the issue-tracking service get it.
        processors = ServiceUtil.getServices(IResultPostProcessorService.class);

        reporters = ServiceUtil.getServices(IResultReporterService.class, context);

        testIdentifierService = ServiceUtil.getService(ITestIdentifierService.class);
        issueTrackingTagsService = ServiceUtil.getService(IIssueTrackingTagsService.class, context);

        // Holds the violations for the current test from beginTestInvocation until
        // endTestInvocation reports them.
        violations = new ArrayList<>();
    }

    @Override
    public void beginSession(ISession session, AnalyzerSettings settings) {
        // All reporters share one controller instance.
        XMLReportController xmlReportController = new XMLReportController();
        for (IResultReporterService reporter : reporters) {
            reporter.openReport(xmlReportController);
        }
    }

    @Override
    public void beginTestClassInvocation(ITestClassInvocation testClassInvocation) {
        String className = testClassInvocation.getClassName();

        String displayName = null;
        SuiteMetaData metaData = testClassInvocation.getSuiteMetaData();
        if (metaData != null) {
            displayName = metaData.getDisplayName();
        }

        // The suite's display name falls back to the class name, and the class name is always its
        // second argument.
        testSuite = new SelenicTestSuite(displayName != null ? displayName : className, className);
    }

    @Override
    public void beginTestInvocation(ITestInvocation testInvocation, ITestResult testInvocationResult, String sourceFilePath, AvgExecTimeCalculator.ExecTimeStats timeStats,
            TestPerformanceBenchmarking testPerformanceBenchmarking, boolean testFailed) {
        String className = testInvocation.getParent().getClassName();
        String testName = testInvocation.getTestName();

        // The test id is built from the class and test names only, with the first two location
        // fields null.
        TestLocationInfo testInfo = new TestLocationInfo(null, null, className, testName);
        String testCaseId = testIdentifierService.createTestId(testInfo);

        String displayName = null;
        ApplitoolsMetaData applitools = null;
        TestMetaData testMetaData = testInvocation.getTestMetaData();
        if (testMetaData != null) {
            displayName = testMetaData.getDisplayName();
            applitools = testMetaData.getApplitools();
        }

        // Replaces the current test case; beginAction and endTestInvocation both attach their work
        // to this field.
        testCase = new SelenicTestCase(testSuite, testCaseId, displayName != null ? displayName : testName, sourceFilePath);

        // A single invocation can queue up to three violations: the failure stack trace, the
        // exceeded-threshold message, and the visual-difference message.
        if (testFailed) {
            violations.add(new SelenicTestViolation(testCase, testInvocationResult.getStacktraceMsg()));
        }
        if (isExceedExecutionThreshold(testPerformanceBenchmarking)) {
            SelenicMessageThrowable throwable = new SelenicMessageThrowable(testPerformanceBenchmarking.getPrefixMessage(),
                    testPerformanceBenchmarking.getThresholdMessage());
            SelenicTestViolation selenicTestViolation = new SelenicTestViolation(testCase, throwable);
            violations.add(selenicTestViolation);
        }
        if (applitools != null && applitools.isDifferent()) {
            // This string is parsed as stack-trace text; with no frame lines it becomes a type and
            // a message, split at its first colon.
            SelenicTestViolation selenicTestViolation = new SelenicTestViolation(testCase, Messages.APPLITOOLS_INDICATES_VISUAL_CHANGES + applitools.getUrl());
            violations.add(selenicTestViolation);
        }
    }

    @Override
    public void beginAction(ITestResult testInvocationResult, CachingTestAction action, List<? extends ILocatorRecommendation> recommendedLocators, String screenshotRelativePath,
            boolean healingAttempted, boolean healed, boolean actionFailedTest, long originalWaitTime, long injectedWaitTime,
            boolean injectedIgnore) throws IOException {
        String stacktrace = action.getStackTrace();
        // Only a healed action that carries a stack trace adds a violation; a failed action that
        // was not healed adds none here.
        if (healed && action.getStackTrace() != null) {
            violations.add(new SelenicTestViolation(testCase, stacktrace));
        }
    }

    @Override
    public void endTestInvocation(ITestInvocation testInvocation, ITestResult testResult, AvgExecTimeCalculator.ExecTimeStats timeStats, Map<String, String> screenshotLocations,
            TestPerformanceBenchmarking testPerformanceBenchmarking, boolean notEnoughDataForBenchmarking, boolean waitConditionHealingAttempted,
            boolean testFailed, boolean testWasHealed) {
        // The captured-data entry is recognised by the suite name "captured-data-folder" together
        // with the test name "data".
        if ("captured-data-folder".equals(testCase.getParentSuite().getName()) && "data".equals(testCase.getName())) { //$NON-NLS-1$ //$NON-NLS-2$
            // the captured data entry is not reported
            return;
        }

        TestMetaData metaData = testInvocation.getTestMetaData();

        // Precedence is Failed, then Incomplete, then Passed. A test that was healed and also
        // exceeded its threshold, but did not fail, is Incomplete.
        final IExecutionResult.Status testStatus;
        if (testFailed) {
            testStatus = IExecutionResult.Status.Failed;
        } else if (testWasHealed || (metaData != null && metaData.getApplitools() != null && metaData.getApplitools().isDifferent())
                || isExceedExecutionThreshold(testPerformanceBenchmarking)) {
            testStatus = IExecutionResult.Status.Incomplete;
        } else {
            testStatus = IExecutionResult.Status.Passed;
        }

        TimeMetaData timeData = testInvocation.getTimeMetaData();
        // Without time metadata, both the start time and the duration are reported as null.
        Long startTime = (timeData != null) ? timeData.getStartTime() : null;
        Long executionTime = (timeData != null) ? timeData.getDuration() : null;

        SelenicTestResult xmlTestResult = new SelenicTestResult(testCase, testStatus, startTime, executionTime);
        if (metaData != null) {
            List<WorkItem> items = metaData.getWorkItems();
            if (items != null) {
                for (WorkItem item : items) {
                    // Each work item is linked to the result by its type and id.
                    issueTrackingTagsService.addAssociation(xmlTestResult, item.getType(), item.getId());
                }
            }
        }
        // The result list is chained through each processor in turn, each one receiving the
        // previous output. The cast requires the context to implement IResultsServiceContext, or
        // it throws ClassCastException.
        Iterable<IResult> results = Arrays.<IResult>asList(xmlTestResult);
        for (IResultPostProcessorService processor : processors) {
            results = processor.attachProcessor(results, (IResultsServiceContext) context, null);
        }

        // Every reporter gets the result (or results) first, then every queued violation.
        for (IResult result : results) {
            for (IResultReporterService reporter : reporters) {
                reporter.reportResult(result, null);
            }
        }
        for (IExecutionViolation violation : violations) {
            for (IResultReporterService reporter : reporters) {
                reporter.reportResult(violation, null);
            }
        }
        // Clearing the list means the next test starts with no violations carried over.
        violations.clear();
    }

    @Override
    public void endSession(TestSessionResults testResults, SelenicSessionResults selenicResults, ApplitoolsSessionResults applitoolsResults) {
        for (IResultReporterService reporter : reporters) {
            // Each reporter that was opened in beginSession is closed here, with a null argument.
            reporter.closeReport(null);
        }
    }

    /**
     * A null benchmark counts as not exceeding the threshold.
     */
    private static boolean isExceedExecutionThreshold(TestPerformanceBenchmarking testPerformanceBenchmarking) {
        return testPerformanceBenchmarking != null && testPerformanceBenchmarking.isExceededThreshold();
    }

}
