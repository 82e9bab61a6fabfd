/*
 * Reports session progress and a closing summary through the given logger rather than writing a
 * file. beginSession logs the session id and any license error lines and creates a progress bar
 * sized to the session's action count; each endAction advances it, endSession marks it done before
 * logging the totals, and close stops it. The bar stays null until beginSession runs, which is why
 * endAction, endSession and close each check it first.
 */
package com.ellelia.selenic.session.processor;

import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.Messages;
import com.ellelia.selenic.util.ProgressBar;

import java.io.Closeable;
import java.io.IOException;

public class ProgressInfoHandler implements ISessionHandler, Closeable {

    private final org.slf4j.Logger logger;
    private ProgressBar progress = null;
    private final boolean isPerformanceBenchmarking;

    public ProgressInfoHandler(org.slf4j.Logger logger, boolean isPerformanceBenchmarking) {
        this.logger = logger;
        this.isPerformanceBenchmarking = isPerformanceBenchmarking;
    }

    @Override
    public void beginSession(ISession session, AnalyzerSettings settings) throws IOException {
        logger.info(Messages.get("processing.session"), session.getSessionId());
        progress = new ProgressBar(session.getNumberOfActions());
        String licenseError = session.getLicenseError();
        if (licenseError != null) {
            // A multi-line license error is split so each line is logged as its own error entry.
            String[] errors = licenseError.split("\n");
            for (String error : errors) {
                logger.error(error);
            }
        }
    }

    @Override
    public void endSession(TestSessionResults testResults, SelenicSessionResults selenicResults,
            ApplitoolsSessionResults applitoolsResults) {
        if (progress != null) {
            progress.done();
        }
        // Healed tests are subtracted along with failed and skipped ones, e.g. 10 total, 2 failed,
        // 1 skipped and 3 healed log 4 passed.
        int totalPassedTests = testResults.getTotalTests() - testResults.getTotalFailedTests()
                - testResults.getTotalSkippedTests() - selenicResults.getTotalHealedTests();
        logger.info(Messages.get("passed.tests"), totalPassedTests);
        logger.info(Messages.get("failed.tests"), testResults.getTotalFailedTests());
        logger.info(Messages.get("healed.tests"), selenicResults.getTotalHealedTests());
        logger.info(Messages.get("skipped.tests"), testResults.getTotalSkippedTests());
        logger.info(Messages.get("healed.locators"), selenicResults.getTotalHealedLocators());
        logger.info(Messages.get("healed.wait.conditions"), selenicResults.getTotalHealedWaitConditions());
        logger.info(Messages.get("bad.locators.or.wait.conditions"),
                    selenicResults.calculateBadLocatorsAndWaitConditions());

        // The threshold count is logged only when the handler was built for performance
        // benchmarking.
        if (isPerformanceBenchmarking) {
            logger.info(Messages.get("exceeded.thresholds"), testResults.getTotalThresholdExceeded());
        }
        // When applitoolsResults is null no differences line is logged; testResults and
        // selenicResults are used directly and must not be null.
        if (applitoolsResults != null) {
            logger.info(Messages.get("applitools.results"), applitoolsResults.getTotalDifferences());
        }
        logger.info(Messages.get("creating.report"));
    }

    @Override
    public void beginActions(int numActions, String testClassName, String testInvocationName) {
        // A zero or negative count logs a data-not-found message naming the class and invocation;
        // any positive count logs nothing.
        if (numActions <= 0) {
            logger.info(Messages.get("data.not.found"), testClassName, testInvocationName);
        }
    }

    @Override
    public void endAction() {
        if (progress != null) {
            progress.update();
        }
    }

    @Override
    public void close() {
        if (progress != null) {
            progress.stop();
        }
    }

}
