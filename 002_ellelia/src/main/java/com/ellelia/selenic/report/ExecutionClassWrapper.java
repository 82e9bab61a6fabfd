/*
 * Collects the per-test results of one test class for the HTML report and derives class-level
 * figures from them. Each addExecutionTest call classifies a test, wraps it in an
 * ExecutionTestWrapper added to the list, and raises the class status and the threshold flag when
 * needed. The other getters recompute counts, time sums and texts from that list on every call.
 */
package com.ellelia.selenic.report;

import com.ellelia.selenic.session.AvgExecTimeCalculator;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.TestMetaData;
import com.ellelia.selenic.session.TimeWrapper;
import com.ellelia.selenic.session.processor.ITestResult;
import com.ellelia.selenic.util.NumberFormatUtil;

import freemarker.template.utility.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class ExecutionClassWrapper {

    private final String testClassName;
    private final String displayName;
    private final List<ExecutionTestWrapper> tests;
    /**
     * Random for each instance, so the same class gets a different id in each report.
     */
    private final UUID id;

    /**
     * Sticky: once any added test has exceeded its threshold, this stays true.
     */
    private boolean thresholdExceeded = false;

    /**
     * Starts at NA, the lowest priority, so a class with no tests keeps an empty status text.
     */
    private ExecutionStatus testClassStatus = ExecutionStatus.NA;

    public ExecutionClassWrapper(String testClassName, String displayName) {
        this.testClassName = testClassName;
        this.displayName = displayName;
        this.tests = new ArrayList<>();
        this.id = UUID.randomUUID();
    }

    public ExecutionClassWrapper(String testClassName) {
        this(testClassName, null);
    }

    public String getTestClassName() {
        // Escaped with FreeMarker's string-literal encoding, whereas getDisplayName returns the
        // raw name.
        return StringUtil.FTLStringLiteralEnc(testClassName);
    }

    /**
     * testInvocation must not be null, since its metadata is read; testResult and timeStats may be
     * null.
     */
    public void addExecutionTest(String testName, ITestInvocation testInvocation, ITestResult testResult, AvgExecTimeCalculator.ExecTimeStats timeStats, boolean testWasHealed, boolean thresholdExceeded, boolean notEnoughDataForBenchmarking) {
        // Failure wins over skip: a null result, a failure or an error gives FAILED before
        // isSkipped is checked, and healing is only looked at for a result that neither failed nor
        // was skipped.
        ExecutionStatus status = ((testResult == null || testResult.hasFailure() || testResult.hasError()) ? ExecutionStatus.FAILED
                                    : (testResult.isSkipped()) ? ExecutionStatus.SKIPPED : ((testWasHealed) ? ExecutionStatus.HEALED : ExecutionStatus.PASSED));
        Long averageTime = null;
        if (timeStats != null) {
            averageTime = timeStats.getAverage();
        }
        this.thresholdExceeded = this.thresholdExceeded || thresholdExceeded;

        TestMetaData testMetaData = testInvocation.getTestMetaData();
        String displayName = testMetaData == null ? null : testMetaData.getDisplayName();
        ExecutionTestWrapper wrapper = new ExecutionTestWrapper(testName, displayName, status, thresholdExceeded, notEnoughDataForBenchmarking, new TimeWrapper(averageTime, testInvocation));
        this.tests.add(wrapper);
        // The class takes the highest-priority status of its tests; for example PASSED(2), then
        // HEALED(3), then SKIPPED(1) leaves HEALED.
        if (status.getPriority() > testClassStatus.getPriority()) {
            testClassStatus = status;
        }
    }

    public List<ExecutionTestWrapper> getTests() {
        // Returns the internal list itself, so changes made by a caller alter this class's counts.
        return this.tests;
    }

    public String getPassedTestsText() {
        int passedTestsCount = getPassedTestsCount();
        return passedTestsCount + "/" + this.tests.size();
    }

    /**
     * Healed tests count as passed; with PASSED, HEALED and FAILED tests, getPassedTestsText gives
     * "2/3".
     */
    public int getPassedTestsCount() {
        List<ExecutionTestWrapper> passedTests = this.tests.stream().filter(test -> {
            return (test.isPassed() || test.isHealed());
        }).collect(Collectors.toList());
        return passedTests.size();
    }

    public int getTotalTestsCount() {
        return this.tests.size();
    }

    public List<ExecutionTestWrapper> getTestsWithExecutionTime() {
        return this.tests.stream().filter(test -> {
            return (test.getExecutionTime() != null);
        }).collect(Collectors.toList());
    }

    public List<ExecutionTestWrapper> getTestsWithAverageTime() {
        return this.tests.stream().filter(test -> {
            return (test.getAverageTime() != null);
        }).collect(Collectors.toList());
    }

    /**
     * Sums only tests that have an execution time and returns 0.0 when none do, whereas
     * getExecutionTimeText returns the not-available message in that case.
     */
    public double getExecutionTime() {
        return getTestsWithExecutionTime().stream().mapToDouble(test -> {
            return test.getExecutionTime();
        }).sum();
    }

    /**
     * This is the sum of the per-test averages, not their mean; averages of 1.5 and 2.0 give 3.5.
     */
    public double getAverageTime() {
        return getTestsWithAverageTime().stream().mapToDouble(test -> {
            return test.getAverageTime();
        }).sum();
    }

    /**
     * Same filter and sum as getExecutionTime, formatted with NumberFormatUtil into the seconds
     * message.
     */
    public String getExecutionTimeText() {
        List<ExecutionTestWrapper> testsWithTimeData = this.tests.stream().filter(test -> {
            return (test.getExecutionTime() != null);
        }).collect(Collectors.toList());
        if (testsWithTimeData.isEmpty()) {
            return Messages.EXECUTION_TIME_NA;
        }
        
        double executionTime = testsWithTimeData.stream().mapToDouble(test -> {
            return test.getExecutionTime();
        }).sum();
        return MessageFormat.format(Messages.EXECUTION_TIME_IN_SEC, NumberFormatUtil.format(executionTime));
    }

    /**
     * Without any test that has an average, the not-available message is returned rather than zero
     * seconds.
     */
    public String getAverageTimeText() {
        List<ExecutionTestWrapper> testsWithAverageTimeData = this.tests.stream().filter(test -> {
            return (test.getAverageTime() != null);
        }).collect(Collectors.toList());
        if (testsWithAverageTimeData.isEmpty()) {
            return Messages.EXECUTION_TIME_NA;
        }

        double averageTime = testsWithAverageTimeData.stream().mapToDouble(test -> {
            return test.getAverageTime();
        }).sum();
        return MessageFormat.format(Messages.EXECUTION_TIME_IN_SEC, NumberFormatUtil.format(averageTime));
    }

    public UUID getId() {
        return id;
    }

    public boolean isThresholdExceeded() {
        return thresholdExceeded;
    }

    public String getStatus() {
        return testClassStatus.getValue();
    }

    public String getStatusText() {
        // NA and any unmatched value map to an empty string.
        switch (testClassStatus) {
            case PASSED :
                return Messages.TEST_PASSED;
            case FAILED :
                return Messages.TEST_FAILURES;
            case HEALED :
                return Messages.TESTS_HEALED;
            case SKIPPED :
                return Messages.SKIPPED;
            case NA :
            default :
                return "";
        }
    }

    public String getDisplayName() {
        return displayName == null ? testClassName : displayName;
    }

}
