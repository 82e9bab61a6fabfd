/*
 * Holds one test's report entry: its name, status, benchmarking flags and a TimeWrapper from which
 * the execution and average times are read on demand. Its text getters format a time in seconds,
 * or fall back to the not-available message when that time is null.
 */
package com.ellelia.selenic.report;

import com.ellelia.selenic.session.TimeWrapper;
import com.ellelia.selenic.util.NumberFormatUtil;

import java.text.MessageFormat;

public class ExecutionTestWrapper {

    private final String testName;
    private final String displayName;
    private final boolean thresholdExceeded;
    private final boolean notEnoughDataForBenchmarking;
    private final TimeWrapper timeWrapper;
    private final ExecutionStatus status;

    public ExecutionTestWrapper(String testName, String displayName, ExecutionStatus status, boolean thresholdExceeded, boolean notEnoughDataForBenchmarking, TimeWrapper timeWrapper) {
        this.testName = testName;
        this.displayName = displayName;
        this.status = status;
        this.thresholdExceeded = thresholdExceeded;
        this.notEnoughDataForBenchmarking = notEnoughDataForBenchmarking;
        this.timeWrapper = timeWrapper;
    }

    /**
     * Leaves displayName null, so getDisplayName falls back to the test name.
     */
    public ExecutionTestWrapper(String testName, ExecutionStatus status, boolean thresholdExceeded, boolean notEnoughDataForBenchmarking, TimeWrapper timeWrapper) {
        this(testName, null, status, thresholdExceeded, notEnoughDataForBenchmarking, timeWrapper);
    }

    public String getTestName() {
        return this.testName;
    }

    public String getDisplayName() {
        return displayName == null ? testName : displayName;
    }

    /**
     * False for HEALED, so callers that count healed runs as passed must also check isHealed.
     */
    public boolean isPassed() {
        return status.equals(ExecutionStatus.PASSED);
    }

    public boolean isHealed() {
        return status.equals(ExecutionStatus.HEALED);
    }

    /**
     * Lowercase enum name, for example "failed" for FAILED.
     */
    public String getStatus() {
        return status.getValue();
    }

    public String getStatusText() {
        // NA and any unmatched status give an empty string.
        switch (status) {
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

    public boolean isThresholdExceeded() {
        return thresholdExceeded;
    }

    public boolean isNotEnoughRunsForBenchmarking() {
        return this.notEnoughDataForBenchmarking;
    }

    /**
     * timeWrapper must not be null; the result may be null, which the text getters and
     * ExecutionClassWrapper's filters treat as no data.
     */
    public Double getExecutionTime() {
        return timeWrapper.getExecutionTime();
    }

    public Double getAverageTime() {
        return timeWrapper.getAverageExecutionTime();
    }

    /**
     * Formats through NumberFormatUtil into the seconds message when a time exists, otherwise
     * returns the not-available message.
     */
    public String getExecutionTimeText() {
        return getExecutionTime() != null ? MessageFormat.format(Messages.EXECUTION_TIME_IN_SEC, NumberFormatUtil.format(getExecutionTime())) : Messages.EXECUTION_TIME_NA;
    }

    /**
     * Same fallback as getExecutionTimeText, applied to the average time.
     */
    public String getAverageTimeText() {
        return timeWrapper.getAverageExecutionTime() == null ? Messages.EXECUTION_TIME_NA : MessageFormat.format(Messages.EXECUTION_TIME_IN_SEC, NumberFormatUtil.format(getAverageTime()));
    }

}
