/*
 * Callback interface that receives processed session results as paired begin and end events for
 * the session, test class invocations, test invocations, action lists, single actions and test
 * results. Every method has an empty default body, so an implementation overrides only the events
 * it needs and ignores the rest.
 */
package com.ellelia.selenic.session.processor;

import com.ellelia.selenic.session.AvgExecTimeCalculator;
import com.ellelia.selenic.session.CachingTestAction;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ITestClassInvocation;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.TestPerformanceBenchmarking;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ISessionHandler {

    default void beginSession(ISession session, AnalyzerSettings analyzerSettings) throws IOException {
    }

    default void endSession(TestSessionResults testResults, SelenicSessionResults selenicResults, ApplitoolsSessionResults applitoolsResults) throws IOException {
    }

    default void beginTestClassInvocation(ITestClassInvocation testClassInvocation) throws IOException {
    }

    default void endTestClassInvocation() throws IOException {
    }

    default void beginTestInvocation(ITestInvocation testInvocation, ITestResult testInvocationResult, String sourceFilePath,
            AvgExecTimeCalculator.ExecTimeStats execTimeStats, TestPerformanceBenchmarking testPerformanceBenchmarking, boolean testFailed) throws IOException {
    }

    /**
     * Receives the invocation and its result again alongside the outcome flags, so an
     * implementation does not need to keep them from beginTestInvocation.
     */
    default void endTestInvocation(ITestInvocation testInvocation, ITestResult testInvocationResult, AvgExecTimeCalculator.ExecTimeStats execTimeStats,
            Map<String, String> screenshotMap, TestPerformanceBenchmarking testPerformanceBenchmarking,
            boolean notEnoughDataForBenchmarking, boolean waitConditionHealingAttempted, boolean testFailed, boolean testWasHealed) throws IOException {
    }

    default void beginActions(int numActions, String className, String methodName) throws IOException {
    }

    default void endActions() throws IOException {
    }

    /**
     * The recommendations parameter uses a wildcard, so a list of any ILocatorRecommendation
     * subtype can be passed as is.
     */
    default void beginAction(ITestResult testInvocationResult, CachingTestAction action, List<? extends ILocatorRecommendation> recommendations,
            String screenshotRelativePath, boolean healingAttempted, boolean healed, boolean actionFailedTest, long originalWaitTime, long injectedWaitTime, boolean injectedIgnore) throws IOException {
    }

    default void endAction() throws IOException {
    }

    /**
     * causedBy is boxed so that it can be passed as null.
     */
    default void beginTestResult(ITestResult testResult, Integer causedBy) throws IOException {
    }

    default void endTestResult() throws IOException {
    }

}
