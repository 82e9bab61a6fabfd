/*
 * Computes per-test average execution times from earlier sessions for the given test class and
 * tests. The constructor walks every previous session and looks up the same class there by name.
 * It maps each current test to that session's invocation of the same name, drops the misses, and
 * feeds each hit into a map keyed by "Class.test". getAverage only reads that map, so all the work
 * happens at construction and the result does not change afterwards.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.util.ExceptionUtil;
import com.ellelia.selenic.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class AvgExecTimeCalculator {

    /**
     * Keyed by getFullTestName and filled only in the constructor.
     */
    private final Map<String, ExecTimeStats> testExecAverages = new HashMap<>();

    public AvgExecTimeCalculator(final ITestClassInvocation testClassInvocation,
            final List<? extends ITestInvocation> testInvocations,
            final List<ISession> previousSessions) throws IOException {
        // The lookup throws IOException, so it goes through ExceptionUtil.uncheckedFunction to fit
        // a stream function. The null filter drops tests for which an older session returned no
        // invocation.
        previousSessions.stream().flatMap(ExceptionUtil.uncheckedFunction(
                previousSession -> getTestInvocations(testClassInvocation, testInvocations, previousSession)))
                .filter(Objects::nonNull).forEach(test -> updateStats(testExecAverages, test));
    }

    public ExecTimeStats getAverage(final String testClassName, final String testName) {
        // Names without content give null, the same result as a test with no recorded runs.
        if (!StringUtil.hasContent(testClassName) || !StringUtil.hasContent(testName)) {
            return null;
        }
        return testExecAverages.get(getFullTestName(testClassName, testName));
    }

    private static Stream<ITestInvocation> getTestInvocations(final ITestClassInvocation testClassInvocation,
            final List<? extends ITestInvocation> testInvocations, final ISession previousSession) throws IOException {
        final ITestClassInvocation otherTestClassInvocation = previousSession
                .getTestClassInvocation(new SessionTestInfo(testClassInvocation.getClassName(), null));

        return otherTestClassInvocation == null ? Stream.empty()
                : testInvocations.stream().map(ExceptionUtil.uncheckedFunction(test -> otherTestClassInvocation.
                        getTestInvocation(test.getTestName())));
    }

    private static void updateStats(final Map<String, ExecTimeStats> stats, final ITestInvocation test) {
        final TestMetaData testMd = test.getTestMetaData();
        // Only runs whose status is SUCCESS count toward the average.
        if (testMd == null || testMd.getStatus() != TestStatus.SUCCESS) {
            return;
        }
        final TimeMetaData timeMd = testMd.getTimeMetaData();
        if (timeMd == null) {
            return;
        }
        String fullTestName = getFullTestName(test.getParent().getClassName(), test.getTestName());
        ExecTimeStats execTimeStats = stats.get(fullTestName);
        if (execTimeStats == null) {
            execTimeStats = new ExecTimeStats();
            stats.put(fullTestName, execTimeStats);
        }

        execTimeStats.newValue(timeMd.getDuration());
    }

    private static String getFullTestName(final String testClassName, final String testName) {
        return testClassName + '.' + testName;
    }

    public static class ExecTimeStats {

        private long execTimeSum = 0;
        private long runCount = 0;

        /**
         * A null duration is ignored entirely, so it neither adds to the sum nor raises runCount.
         */
        private void newValue(final Long execTime) {
            if (execTime == null) {
                return;
            }
            runCount++;
            execTimeSum += execTime;
        }

        public long getRunCount() {
            return runCount;
        }

        public long getAverage() {
            // Integer division truncates: durations 100 and 151 give 251 / 2 = 125. With no runs
            // the average is 0 rather than a division by zero.
            return runCount > 0 ? execTimeSum / runCount : 0;
        }
    }

}
