/*
 * Decides whether a passing test ran slower than its recorded average by more than a set
 * percentage, and builds the messages that report it. create returns an instance only when
 * benchmarking is on, statistics exist and the result has no error, failure or skip; otherwise it
 * returns null. TimeWrapper turns the times into seconds. The percent over the average comes from
 * a CachingSupplier that both isExceededThreshold and getThresholdMessage read.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.session.processor.ITestResult;
import com.ellelia.selenic.util.CachingSupplier;
import com.ellelia.selenic.util.NumberFormatUtil;

import java.text.MessageFormat;

public class TestPerformanceBenchmarking {

    private final TimeWrapper timeWrapper;

    private final Integer thresholdPercent;

    private final Integer minRuns;

    private final Long runCount;

    /**
     * Wraps calculateThresholdExceededPercent, so both the threshold check and the displayed
     * percent take their value from this one supplier.
     */
    private final CachingSupplier<Double> execTimePercentSupplier =
        new CachingSupplier<Double>(this::calculateThresholdExceededPercent);

    private TestPerformanceBenchmarking(TimeWrapper timeWrapper, Integer thresholdPercent, Integer minRuns, Long runCount) {
        this.timeWrapper = timeWrapper;
        this.thresholdPercent = thresholdPercent;
        this.minRuns = minRuns;
        this.runCount = runCount;
    }

    public static TestPerformanceBenchmarking create(boolean isPerformanceBenchmarking,
        Integer thresholdPercent, Integer minRuns, AvgExecTimeCalculator.ExecTimeStats timeStats, ITestInvocation testInvocation,
        ITestResult testResult) {
        // testResult is read only after the flag and timeStats checks pass, so a null result does
        // not matter when benchmarking is off or statistics are missing.
        if (isPerformanceBenchmarking && timeStats != null && !testResult.hasError() && !testResult.hasFailure() && !testResult.isSkipped()) {
            return new TestPerformanceBenchmarking(new TimeWrapper(timeStats.getAverage(), testInvocation), thresholdPercent, minRuns, timeStats.getRunCount());
        }
        return null;
    }

    public boolean isExceededThreshold() {
        double actualPercent = execTimePercentSupplier.get();
        // Example: threshold 20, run 2.5 s, average 2.0 s gives 25.0, which is above 20, so the
        // result is true. A null threshold gives false.
        return thresholdPercent != null && actualPercent > thresholdPercent;
    }

    private long getDisplayedThresholdExceededPercent() {
        Double exeTimePercent = execTimePercentSupplier.get();
        long percent = Math.round(exeTimePercent);
        // A small positive overrun such as 0.4 would round to 0, so it is shown as 1. Zero and
        // negative values (faster runs) are rounded normally.
        return (exeTimePercent > 0 && exeTimePercent < 1) ? 1 : percent;
    }

    private double calculateThresholdExceededPercent() {
        Double executionTime = timeWrapper.getExecutionTime();
        Double averageExecutionTime = timeWrapper.getAverageExecutionTime();

        // Missing data, a zero average (which would divide by zero) or fewer recorded runs than
        // minRuns all give 0. Example: minRuns 5 with runCount 3 returns 0.
        if (executionTime == null || averageExecutionTime == null || thresholdPercent == null || minRuns == null || runCount == null || averageExecutionTime == 0 || runCount < minRuns) {
            return 0;
        }
        double diff = executionTime - averageExecutionTime;
        // Example: 3.0 s against a 2.0 s average gives diff 1.0 and a result of 50.0. A faster run
        // gives a negative percent.
        return (diff / averageExecutionTime) * 100;
    }

    public String getThresholdMessage() {
        // The message receives the formatted run seconds, the formatted average seconds and the
        // rounded displayed percent.
        return MessageFormat.format(Messages.get("exec.time.exceeded.average"),
            NumberFormatUtil.format(timeWrapper.getExecutionTime()),
            NumberFormatUtil.format(timeWrapper.getAverageExecutionTime()),
            getDisplayedThresholdExceededPercent());
    }

    public String getPrefixMessage() {
        return Messages.get("exec.time.threshold.exceeded");
    }

}
