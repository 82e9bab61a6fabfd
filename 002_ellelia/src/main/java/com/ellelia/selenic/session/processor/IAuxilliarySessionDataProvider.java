package com.ellelia.selenic.session.processor;

import com.ellelia.selenic.session.CachingTestAction;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.ITestClassInvocation;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.TestMetaData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Supplies the extra data a session processor needs beyond the session itself: recommendations,
 * screenshots, results, merging and settings.
 */
public interface IAuxilliarySessionDataProvider {

    /**
     * Gets recommendations.
     *
     * @param action The test action to get recommendations for.
     * @param sessions A list of imported sessions.
     * @param jsonReportFromServer A value indicating whether the imported sessions are from a generated JSON report from a server.
     * @return A list of test recommendations for the selected session action.
     */
    List<? extends ILocatorRecommendation> getRecommendations(CachingTestAction action, List<ISession> sessions, boolean jsonReportFromServer) throws IOException;

    /**
     * Gets screenshot locations for a test invocation.
     *
     * @param testCaseName The test case name (without the class name prefix).
     * @param actions The actions to get screenshots for.
     * @return A map of test action IDs to screenshot file paths.
     */
    Map<String, String> getScreenshotLocations(String testCaseName, List<ITestAction> actions);

    /**
     * Gets the corresponding test class result.
     *
     * @param className The test class name.
     * @param testCaseName The test case name (without the class name prefix).
     * @param metaData The test meta data.
     * @return The test class result.
     */
    ITestResult getTestClassResult(String className, String testCaseName, TestMetaData metaData);

    /**
     * Merges test class invocations from session data with test class invocations already merged.
     *
     * @param session The session to merge test class invocations for.
     * @param mergedClassInvocations Test class invocations already merged from previous sessions.
     * @return A list of merged test class invocations.
     */
    List<ITestClassInvocation> mergeTestClassInvocations(ISession session, List<? extends ITestClassInvocation> mergedClassInvocations);

    /**
     * Merges test invocations from session data with test invocations already merged.
     *
     * @param testClassInvocation The test class invocation to merge test invocations for.
     * @param mergedInvocations Test invocations already merged from previous sessions.
     * @return A list of merged test invocations.
     */
    List<ITestInvocation> mergeTestInvocations(ITestClassInvocation testClassInvocation, List<? extends ITestInvocation> mergedInvocations);

    /**
     * Gets source locations.
     *
     * @return The source locations.
     */
    File[] getSourceLocations();

    /**
     * Gets the analyzer settings.
     *
     * @return The analyzer settings.
     */
    AnalyzerSettings getAnalyzerSettings();

    /**
     * Returns true if the report contains performance benchmarking data.
     */
    boolean isPerformanceBenchmarking();

}
