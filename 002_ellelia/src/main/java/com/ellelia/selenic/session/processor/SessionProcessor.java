/*
 * Walks one recorded test session and reports it to a set of handlers as nested begin/end events:
 * session, test class invocation, test invocation, actions, and test result. Settings, merged
 * invocations, test results, source locations, screenshots and locator recommendations all come
 * from the auxiliary data provider given at construction. While walking, it tallies counts into
 * test, Selenic and (lazily) Applitools result objects, which are passed to endSession at the end.
 * Within a test, a failed action may be followed by injected actions recording a healing attempt.
 * The action loop looks at those, classifies the failure as a bad locator or bad wait condition,
 * and steps past the injected actions so they are not reported on their own.
 */
package com.ellelia.selenic.session.processor;

import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.session.AvgExecTimeCalculator;
import com.ellelia.selenic.session.CachingTestAction;
import com.ellelia.selenic.session.CommandsUtil;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.ITestClassInvocation;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.session.Parameters;
import com.ellelia.selenic.session.SourceFileFinder;
import com.ellelia.selenic.session.TestMetaData;
import com.ellelia.selenic.session.TestPerformanceBenchmarking;
import com.ellelia.selenic.util.SessionLimit;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SessionProcessor {

    /**
     * Consulted for settings, invocation merging, test results, source locations, screenshots and
     * recommendations; every test processed goes through it.
     */
    private final IAuxilliarySessionDataProvider auxDataProvider;
    /**
     * Events go to handlers in array order. beginAction/endAction and
     * beginTestResult/endTestResult reach each handler as a pair before the next handler is
     * called.
     */
    private final ISessionHandler[] handlers;

    public SessionProcessor(IAuxilliarySessionDataProvider auxDataProvider, ISessionHandler... handlers) {
        this.auxDataProvider = auxDataProvider;
        this.handlers = handlers;
    }

    /**
     * The limit bounds how many earlier sessions are fetched for execution-time averages and
     * recommendations. An IOException from a recommendation lookup is only logged; other
     * IOExceptions raised by the calls here leave the method.
     */
    public void processSession(ISession session, SessionLimit limit) throws IOException {
        org.slf4j.Logger logger = Logger.getLogger();

        // Fetched once and reused for every test's benchmarking decision.
        AnalyzerSettings analyzerSettings = this.auxDataProvider.getAnalyzerSettings();
        for (ISessionHandler handler : this.handlers) {
            handler.beginSession(session, analyzerSettings);
        }

        TestSessionResults testResults = new TestSessionResults();
        SelenicSessionResults selenicResults = new SelenicSessionResults();
        // Stays null unless some test carries Applitools metadata, in which case endSession
        // receives null.
        ApplitoolsSessionResults applitoolsResults = null;

        // Fetched once per session and shared by every class's execution-time calculator and every
        // action's recommendation lookup.
        List<ISession> previousSessions = session.getParent().getPreviousSessions(session.getSessionId(), limit);

        // The merged list returned by the provider decides which classes are reported and in what
        // order.
        for (ITestClassInvocation testClassInvocation : (this.auxDataProvider.mergeTestClassInvocations(session, session.getTestClassInvocations()))) {
            String testClassName = testClassInvocation.getClassName();
            for (ISessionHandler handler : this.handlers) {
                handler.beginTestClassInvocation(testClassInvocation);
            }
            List<ITestInvocation> mergedTestInvocations = this.auxDataProvider.mergeTestInvocations(testClassInvocation, testClassInvocation.getTestInvocations());
            // One calculator per class, built from the merged invocations plus the previous
            // sessions, so averages reflect history as well as this run.
            AvgExecTimeCalculator avgCalculator = new AvgExecTimeCalculator(testClassInvocation, mergedTestInvocations, previousSessions);

            for (ITestInvocation testInvocation : mergedTestInvocations) {
                // Per-test flags that accumulate over all of this test's actions and are reported
                // at endTestInvocation.
                boolean testWasHealed = false;
                boolean waitConditionHealingAttempted = false;
                String testInvocationName = testInvocation.getTestName();
                // Every merged test counts toward the total, including skipped ones.
                testResults.incrementTotalTests();
                logger.debug("processing test: {}.{}", testClassName, testInvocationName);
                TestMetaData testMetaData = testInvocation.getTestMetaData();
                // The result may be null; every later use either checks for null or passes it on
                // to handlers as is.
                ITestResult testInvocationResult = this.auxDataProvider.getTestClassResult(testClassName,
                                                                                           testInvocationName,
                                                                                           testMetaData);
                String sourceFilePath = null;
                // Without test metadata, no Applitools counting happens and the source path stays
                // null.
                if (testMetaData != null) {

                    if (testMetaData.getApplitools() != null) {
                        // Created on the first test with Applitools metadata, so a session with
                        // such tests but no differences still reports a non-null object with zero
                        // differences.
                        if (applitoolsResults == null) {
                            applitoolsResults = new ApplitoolsSessionResults();
                        }
                        if (testMetaData.getApplitools().isDifferent()) {
                            applitoolsResults.incrementTotalDifferences();
                        }
                    }

                    File[] sourceLocations = this.auxDataProvider.getSourceLocations();
                    // Source lookup runs only when an enclosing class name is known and at least
                    // one source location exists.
                    if (testMetaData.getEnclosingClassName() != null && sourceLocations != null && sourceLocations.length > 0) {
                        sourceFilePath = SourceFileFinder.traverse(sourceLocations, testMetaData.getEnclosingClassName());
                        logger.debug("Found source file path at: {}", sourceFilePath);
                    }
                }

                if (testInvocationResult != null && testInvocationResult.isSkipped()) {
                    testResults.incrementTotalSkippedTests();
                }
                // Null when no action is named as the cause, or when the lookup threw an
                // IOException (which is logged).
                Integer errorCausedBy = getErrorCausedBy(testInvocation);
                // True only when an action caused the error and the result is either missing or
                // reports an error. For example, a result with a failure but no error and a
                // causing action of 5 gives false, so the failure is counted as miscellaneous.
                boolean testFailedWithSeleniumError = testFailedWithSeleniumError(testInvocationResult,
                                                                                  errorCausedBy != null);
                List<ITestAction> actions = testInvocation.getActions();

                boolean testFailed = testFailed(testInvocation, testInvocationResult);
                if (testFailed) {
                    testResults.incrementTotalFailedTests();
                    // Failures not attributed to a Selenium error are counted separately as
                    // miscellaneous.
                    if (!testFailedWithSeleniumError) {
                        testResults.incrementTotalMiscFailures();
                    }
                }

                Map<String, String> screenshotLocations = this.auxDataProvider.getScreenshotLocations(session.getSessionId(), actions);

                // May be null; getNotEnoughDataForBenchmarking treats null as not enough data when
                // benchmarking is on.
                AvgExecTimeCalculator.ExecTimeStats execTimeStats = avgCalculator.getAverage(testClassName, testInvocationName);

                TestPerformanceBenchmarking testPerformanceBenchmarking = TestPerformanceBenchmarking.create(this.auxDataProvider.isPerformanceBenchmarking(),
                                                                                                            analyzerSettings.getPerformanceBenchmarkingPercent(),
                                                                                                            analyzerSettings.getPerformanceBenchmarkingMinRuns(),
                                                                                                            execTimeStats,
                                                                                                            testInvocation,
                                                                                                            testInvocationResult);
                boolean notEnoughDataForBenchmarking = getNotEnoughDataForBenchmarking(execTimeStats, analyzerSettings);
                // create may return null, so only a non-null benchmark that exceeded its threshold
                // is counted.
                if (testPerformanceBenchmarking != null && testPerformanceBenchmarking.isExceededThreshold()) {
                    testResults.incrementTotalThresholdExceeded();
                }

                for (ISessionHandler handler : this.handlers) {
                    handler.beginTestInvocation(testInvocation, testInvocationResult, sourceFilePath, execTimeStats, testPerformanceBenchmarking, testFailed);
                }

                int numActions = actions.size();
                /**
                 * Notifies each handler's beginActions method.
                 */
                for (ISessionHandler handler : this.handlers) {
                    handler.beginActions(numActions, testClassName, testInvocationName);
                }
                int skip;
                // Each pass advances by skip + 1, where skip is the number of injected actions
                // consumed for the current one. For example, if the action at index 3 failed and
                // the actions at 4 and 5 carry its id as injection point with an injected wait,
                // skip becomes 2 and the next pass starts at 6.
                for (int i = 0; i < numActions; i = i + skip + 1) {
                    skip = 0;
                    ITestAction action = actions.get(i);
                    logger.debug("processing action: {}", action);
                    CachingTestAction cachingTestAction = CachingTestAction.create(action);
                    MetaData metaData = cachingTestAction.getMetaData();
                    // A missing passed flag means passed, so actions without that metadata never
                    // enter the healing logic.
                    boolean isPassed = Optional.ofNullable(metaData.getPassed()).orElse(true);
                    // Marks the action whose id matches the invocation's causing action, but only
                    // when the test failed with a Selenium error.
                    boolean actionFailedTest = testFailedWithSeleniumError && errorCausedBy != null && errorCausedBy == action.getId();
                    boolean locatorHealingAttempted = false;
                    boolean healed = false;
                    // Zero unless the action is a wait command given in seconds; see
                    // getOriginalWaitTime.
                    long originalWaitTime = getOriginalWaitTime(metaData);
                    long injectedWaitTime = Optional.ofNullable(metaData.getInjectedWaitTime()).orElse(0L);
                    boolean injectedIgnore = Optional.ofNullable(metaData.getInjectedIgnore()).orElse(false);
                    // Lookahead applies only to a failed action that carries no wait time,
                    // injected wait or injected ignore of its own.
                    if (originalWaitTime == 0 && injectedWaitTime == 0 && !injectedIgnore && !isPassed) {
                        // "lookahead" to see if a wait was injected
                        MetaData lastInjectedActionMetaData = null;
                        // Only the consecutive run of following actions whose injection point is
                        // this action's id is consumed; the first non-matching action ends the
                        // scan, and only the last matching one's metadata is kept.
                        for (int j = i + 1; j < numActions; j++) {
                            CachingTestAction nextInjectedAction = CachingTestAction.create(actions.get(j));
                            MetaData nextInjectedActionMetaData = nextInjectedAction.getMetaData();
                            Integer injectionPoint = nextInjectedActionMetaData.getInjectionPoint();
                            if (injectionPoint != null && injectionPoint == action.getId()) {
                                lastInjectedActionMetaData = nextInjectedActionMetaData;
                                skip++;
                            } else {
                                break;
                            }
                        }
                        // If the last injected action carries a wait or ignore, its values replace
                        // this action's own, and healed follows its passed flag (absent means
                        // passed). Otherwise skip is reset, so those followers are processed as
                        // ordinary actions.
                        if (lastInjectedActionMetaData != null) {
                            originalWaitTime = getOriginalWaitTime(lastInjectedActionMetaData);
                            injectedWaitTime = Optional.ofNullable(lastInjectedActionMetaData.getInjectedWaitTime()).orElse(0L);
                            injectedIgnore = Optional.ofNullable(lastInjectedActionMetaData.getInjectedIgnore()).orElse(false);
                            if (injectedWaitTime > 0 || injectedIgnore) {
                                healed = Optional.ofNullable(lastInjectedActionMetaData.getPassed()).orElse(true);
                            } else {
                                skip = 0;
                                /*
                                 * No injected wait found.
                                 * Rewind.
                                 */
                            }
                        }
                    }

                    // A failed action that failed the test counts as a bad locator for
                    // find-element commands and a bad wait condition otherwise. No healing is
                    // considered in that case.
                    if (actionFailedTest && !isPassed) {
                        if (CommandsUtil.isGeneralFindElementCommand(metaData.getCommand())) {
                            selenicResults.incrementTotalBadLocators();
                        } else {
                            selenicResults.incrementTotalBadWaitConditions();
                        }
                    } else {
                        /**
                         * An action that failed without failing the test may
                         * have been healed by an injected locator action that
                         * follows it.
                         */
                        if (!isPassed && !actionFailedTest) {
                            // Guards the lookup of the next action when this one is last.
                            if (i < numActions - 1) {
                                ITestAction next = actions.get(i + 1);
                                CachingTestAction nextTestAction = CachingTestAction.create(next);
                                MetaData nextMetaData = nextTestAction.getMetaData();
                                // Only the immediately following action is checked for an injected
                                // locator. Bad and healed locators are counted only when it
                                // passed; a failed attempt still consumes that action but adds no
                                // counts.
                                locatorHealingAttempted = Optional.ofNullable(nextMetaData.getInjectedLocator()).orElse(false);
                                if (locatorHealingAttempted) {
                                    if (Optional.ofNullable(nextMetaData.getPassed()).orElse(true)) {
                                        healed = true;
                                        testWasHealed = true;
                                        selenicResults.incrementTotalBadLocators();
                                        selenicResults.incrementTotalHealedLocators();
                                    }
                                    /*
                                     * either
                                     * a) locator was healed
                                     * b) locator healing was attempted, but did not find the element
                                     * In either case, the injected action we just processed is skipped. 
                                     */
                                    skip = Math.max(skip, 1);
                                }
                            }
                        }

                        // Wait healing, whether found by lookahead or carried on this action,
                        // counts a bad wait condition up front. healed is ORed with this action's
                        // own passed flag (absent means passed).
                        if (injectedWaitTime > 0 || injectedIgnore) {
                            healed |= Optional.ofNullable(metaData.getPassed()).orElse(true);
                            selenicResults.incrementTotalBadWaitConditions();
                            // When unhealed in a test that still passed, the count is taken back
                            // and the injected values are cleared. Handlers and
                            // waitConditionHealingAttempted then see no attempt. If the test
                            // failed, the bad wait condition stays counted.
                            if (healed) {
                                testWasHealed = true;
                                selenicResults.incrementTotalHealedWaitConditions();
                            } else if (!testFailed) {
                                // Discount initial adjustments if the wait was injected but determined it should not be healed.
                                selenicResults.decrementTotalBadWaitConditions();
                                injectedWaitTime = 0;
                                injectedIgnore = false;
                            }
                        }
                    }

                    List<? extends ILocatorRecommendation> locators = null;
                    try {
                        // The last argument asks for failure-focused recommendations when the
                        // action failed the test or a locator heal was tried. On IOException,
                        // locators stays null and processing continues.
                        locators = this.auxDataProvider.getRecommendations(cachingTestAction,
                                                                           previousSessions,
                                                                           actionFailedTest || locatorHealingAttempted);
                    } catch (IOException e) {
                        logger.debug("Problem finding recommendations", e);
                    }

                    String screenshotRelativePath = null;
                    File screenshotFile = action.getScreenshotFile();
                    if (screenshotFile != null) {
                        // Screenshots are matched by file name only; an unmapped name leaves the
                        // path null.
                        screenshotRelativePath = screenshotLocations.get(screenshotFile.getName());
                    }
                    // Uses the injected values after any clearing above, so discounted wait
                    // injections do not mark the test.
                    waitConditionHealingAttempted |= injectedWaitTime > 0 || injectedIgnore;
                    for (ISessionHandler handler : this.handlers) {
                        // The healing-attempted argument combines locator and wait attempts, and
                        // the wait values passed are the ones possibly taken from the lookahead
                        // action.
                        handler.beginAction(testInvocationResult,
                                            cachingTestAction,
                                            locators,
                                            screenshotRelativePath,
                                            locatorHealingAttempted || injectedWaitTime > 0 || injectedIgnore,
                                            healed,
                                            actionFailedTest,
                                            originalWaitTime,
                                            injectedWaitTime,
                                            injectedIgnore);
                        handler.endAction();
                    }
                    /*
                     * If a skip occurs when skip > 0 , the i loop frame will
                     * automatically jump past the skipped action (starting at
                     * i + skip + 1 on the next pass).
                     */
                }
                /**
                 * Notifies each handler's endActions method.
                 */
                for (ISessionHandler handler : this.handlers) {
                    handler.endActions();
                }

                // A healed test counts only if it did not fail overall.
                if (!testFailed && testWasHealed) {
                    selenicResults.incrementTotalHealedTests();
                }
                for (ISessionHandler handler : this.handlers) {
                    // errorCausedBy may be null here when no action was blamed or its lookup
                    // failed.
                    handler.beginTestResult(testInvocationResult, errorCausedBy);
                    handler.endTestResult();
                }
                for (ISessionHandler handler : this.handlers) {
                    handler.endTestInvocation(testInvocation,
                                              testInvocationResult,
                                              execTimeStats,
                                              screenshotLocations,
                                              testPerformanceBenchmarking,
                                              notEnoughDataForBenchmarking,
                                              waitConditionHealingAttempted,
                                              testFailed,
                                              testWasHealed);
                }
            }
            // Sent once per class after all of its merged tests.
            for (ISessionHandler handler : this.handlers) {
                handler.endTestClassInvocation();
            }
        }

        // Receives the totals accumulated over every class; applitoolsResults may be null.
        for (ISessionHandler handler : this.handlers) {
            handler.endSession(testResults, selenicResults, applitoolsResults);
        }
    }

    /**
     * Returns true if performance benchmarking is enabled and there are no
     * execution statistics or fewer runs than the configured minimum.
     */
    private boolean getNotEnoughDataForBenchmarking(AvgExecTimeCalculator.ExecTimeStats execTimeStats, AnalyzerSettings analyzerSettings) {
        boolean notEnoughDataForBenchmarking = false;
        if (this.auxDataProvider.isPerformanceBenchmarking()) {
            if (execTimeStats == null) {
                notEnoughDataForBenchmarking = true;
            } else {
                // A missing minimum means never short of data once stats exist. For example, a
                // minimum of 5 with a run count of 3 gives true, and 5 runs gives false.
                Integer minRunsForBenchmarking = analyzerSettings.getPerformanceBenchmarkingMinRuns();
                if (minRunsForBenchmarking != null) {
                    notEnoughDataForBenchmarking = execTimeStats.getRunCount() < minRunsForBenchmarking;
                }
            }
        }
        return notEnoughDataForBenchmarking;
    }

    private static Integer getErrorCausedBy(ITestInvocation testInvocation) {
        try {
            return testInvocation.errorCausedBy();
        } catch (IOException e) {
            // Swallowing the IOException makes the test look as if no action caused an error,
            // which also makes testFailedWithSeleniumError false.
            ULogger.logThrowable(Logger.getLogger(), "Failed to process selenium action", e);
        }
        return null;
    }

    /**
     * To be used only for getting the wait time originally set on the item by
     * the user.
     *
     * <p>If the item is not a wait for seconds item, then 0 will be
     * returned.</p>
     */
    private static long getOriginalWaitTime(MetaData metaData) {
        if (!CommandsUtil.isWaitCommand(metaData.getCommand())) {
            return 0;
        }
        Parameters parameters = metaData.getParameters();
        String using = parameters.getUsing();
        // Only the "seconds" form yields a number. For example, using "seconds" with value "5"
        // gives 5, and a non-numeric value or any other form gives 0.
        if ("seconds".equals(using)) {
            try {
                return Long.parseLong(parameters.getValue());
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Return true if an action caused the test to fail, or if the test result
     * reports an error or a failure.
     */
    private static boolean testFailed(ITestInvocation testInvocation, ITestResult testInvocationResult) {

        try {
            // This check comes first because a blamed action marks the test failed even when the
            // result is missing or clean.
            if (testInvocation.errorCausedBy() != null) {
                return true;
            }
        } catch (IOException e) {
            // A lookup failure is logged and the decision falls through to the test result alone.
            ULogger.logThrowable(Logger.getLogger(), "Failed to process selenium action", e);
        }

        // With no result and no blamed action, the test is treated as not failed.
        if (testInvocationResult == null) {
            return false;
        }
        return testInvocationResult.hasError() || testInvocationResult.hasFailure();
    }

    private static boolean testFailedWithSeleniumError(ITestResult testInvocationResult, boolean hasSeleniumError) {
        // A missing result defers entirely to hasSeleniumError; a present result must report an
        // error, not just a failure.
        if (testInvocationResult != null) {
            if (!testInvocationResult.hasError())
                return false;
        }

        return hasSeleniumError;
    }

}
