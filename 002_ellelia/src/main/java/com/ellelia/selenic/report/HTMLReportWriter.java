/*
 * Builds the HTML report from session events and writes it when the session ends.
 * beginTestInvocation and beginAction open a to-fix entry in currentTest for tests that failed,
 * differ in Applitools, exceeded their performance threshold, or had an action that was healed or
 * that failed. beginTestResult and endTestInvocation then add to that entry. endTestInvocation
 * closes the entry and records each test's outcome in the per-class summary, and endSession hands
 * all results to SeleniumHTMLReport and writes the file.
 */
package com.ellelia.selenic.report;

import com.ellelia.selenic.session.ApplitoolsMetaData;
import com.ellelia.selenic.session.AvgExecTimeCalculator;
import com.ellelia.selenic.session.CachingTestAction;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.TestMetaData;
import com.ellelia.selenic.session.TestPerformanceBenchmarking;
import com.ellelia.selenic.session.processor.AnalyzerSettings;
import com.ellelia.selenic.session.processor.ApplitoolsSessionResults;
import com.ellelia.selenic.session.processor.ILocatorRecommendation;
import com.ellelia.selenic.session.processor.ISessionHandler;
import com.ellelia.selenic.session.processor.ITestResult;
import com.ellelia.selenic.session.processor.SelenicSessionResults;
import com.ellelia.selenic.session.processor.TestSessionResults;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HTMLReportWriter implements ISessionHandler {

    private final SeleniumHTMLReport htmlReport;
    private final File htmlReportFile;
    private final String licenseError;

    /**
     * Open to-fix entry for the current invocation, or null when the running test needs none; it
     * is cleared in endTestInvocation.
     */
    private TestWrapper currentTest;
    /**
     * Carried from beginTestInvocation to endTestInvocation of the same invocation; null when no
     * Applitools difference is reported.
     */
    private String applitoolsDifferenceUrl;

    /**
     * Create a new HTML report writer for a report to the specified file.
     */
    public HTMLReportWriter(File htmlReportFile, String licenseError, boolean singleSessionRecorded, boolean isPerformanceBenchmarking) {
        this.htmlReport = new SeleniumHTMLReport();
        this.htmlReportFile = htmlReportFile;
        this.licenseError = licenseError;
        this.htmlReport.setIsPerformanceBenchmarking(isPerformanceBenchmarking);
        this.htmlReport.setSingleSession(singleSessionRecorded);
        this.currentTest = null;
    }

    @Override
    public void beginSession(ISession session, AnalyzerSettings analyzerSettings) {
        // start report timer
        htmlReport.setStartTime(session.getCreationTime());
    }

    @Override
    public void endSession(TestSessionResults testSessionResults, SelenicSessionResults selenicSessionResults, ApplitoolsSessionResults applitoolsSessionResults) {
        htmlReport.setTestResults(testSessionResults);
        htmlReport.setSelenicResults(selenicSessionResults);
        htmlReport.setApplitoolsResults(applitoolsSessionResults);
        htmlReport.setLicenseError(licenseError);
        htmlReport.write(htmlReportFile);
    }

    @Override
    public void beginTestInvocation(ITestInvocation testInvocation, ITestResult invocationResult, String sourceFilePath, AvgExecTimeCalculator.ExecTimeStats timeStats, TestPerformanceBenchmarking testPerformanceBenchmarking, boolean isTestFailed) {
        applitoolsDifferenceUrl = getApplitoolsDifferenceUrl(testInvocation);
        String testClassName = testInvocation.getParent().getClassName();
        // Any one of a failure, an Applitools difference or an exceeded threshold opens an entry;
        // otherwise currentTest is left unchanged.
        if (isTestFailed || applitoolsDifferenceUrl != null || isExceedExecutionThreshold(testPerformanceBenchmarking)) {
            currentTest = htmlReport.createTestToFix(htmlReportFile.getParent(), testClassName, testInvocation, invocationResult);
        }
    }

    @Override
    public void beginTestResult(ITestResult invocationResult, Integer causedBy) {
        // Without an open entry the cause is dropped.
        if (currentTest != null) {
            currentTest.setCausedBy(causedBy);
        }
    }

    @Override
    public void endTestInvocation(ITestInvocation testInvocation, ITestResult testResult, AvgExecTimeCalculator.ExecTimeStats timeStats, Map<String, String> failureFilePaths, TestPerformanceBenchmarking testPerformanceBenchmarking, boolean notEnoughDataForBenchmarking, boolean waitConditionHealingAttempted, boolean isTestFailed, boolean isTestWasHealed) {
        boolean exceedExecutionThreshold = false;
        // The threshold flag is evaluated only when an entry is open, so a test without one is
        // recorded with exceedExecutionThreshold false.
        if (currentTest != null) {
            currentTest.addError(failureFilePaths, waitConditionHealingAttempted);
            exceedExecutionThreshold = isExceedExecutionThreshold(testPerformanceBenchmarking);
            if (exceedExecutionThreshold) {
                currentTest.addPerformanceBenchmarking(testPerformanceBenchmarking);
            }
            if (applitoolsDifferenceUrl != null) {
                currentTest.addApplitoolsDifference(applitoolsDifferenceUrl);
            }
            // Cleared so that the next invocation's events do not add to this test's entry.
            currentTest = null;
        }
        // Runs for every invocation, failed or not, so the class summary counts all tests.
        htmlReport.addExecutionTest(testInvocation.getParent().getClassName(), testInvocation, testResult, timeStats, isTestWasHealed, exceedExecutionThreshold, notEnoughDataForBenchmarking);
    }

    @Override
    public void beginAction(ITestResult invocationResult, CachingTestAction actionToHeal, List<? extends ILocatorRecommendation> recommendedLocators, String screenshot, boolean healingAttempted, boolean healed, boolean actionFailedTest, long originalWaitTime, long injectedWaitTime, boolean isInIgnore) {
        // Only actions where healing was attempted, or that failed the test, create an entry,
        // which replaces any entry already held in currentTest.
        if (healingAttempted || actionFailedTest) {
            ITestInvocation testInvocation = actionToHeal.getParent();
            currentTest = htmlReport.createTestToFix(htmlReportFile.getParent(), testInvocation.getParent().getClassName(), testInvocation, invocationResult);

            // With both locator recommendations and an injected wait, the action is split into two
            // entries: the first under the action id with the locators and zero waits, the second
            // under id + 1 with the waits and no locators. For id 7 this gives entries 7 and 8.
            if (recommendedLocators != null && !recommendedLocators.isEmpty() && injectedWaitTime > 0) {
                currentTest.addTestAction(actionToHeal, actionToHeal.getId(), screenshot, recommendedLocators, healingAttempted, healed, 0, 0, isInIgnore);
                currentTest.addTestAction(actionToHeal, actionToHeal.getId() + 1, screenshot, null, healingAttempted, healed, originalWaitTime, injectedWaitTime, isInIgnore);
            } else {
                currentTest.addTestAction(actionToHeal, actionToHeal.getId(), screenshot, recommendedLocators, healingAttempted, healed, originalWaitTime, injectedWaitTime, isInIgnore);
            }
        }
    }

    /**
     * Returns the Applitools URL only when the invocation's metadata reports a difference; missing
     * metadata gives null.
     */
    private static String getApplitoolsDifferenceUrl(ITestInvocation testInvocation) {
        TestMetaData metaData = testInvocation.getTestMetaData();
        if (metaData != null) {
            ApplitoolsMetaData applitoolsMetaData = metaData.getApplitools();
            if ((applitoolsMetaData != null) && (applitoolsMetaData.isDifferent())) {
                return applitoolsMetaData.getUrl();
            }
        }

        return null;
    }

    /**
     * A null benchmarking result counts as not exceeded.
     */
    private static boolean isExceedExecutionThreshold(TestPerformanceBenchmarking testPerformanceBenchmarking) {
        return testPerformanceBenchmarking != null && testPerformanceBenchmarking.isExceededThreshold();
    }

}
