package com.ellelia.selenic.session.processor;

/**
 * Mutable test counters accumulated during one session; not synchronized.
 */
public class TestSessionResults {
    /**
     * All counters start at zero and only go up; there is no reset.
     */
    private int totalTests;
    private int totalFailedTests;
    private int totalSkippedTests;
    private int totalMiscFailures;
    private int totalThresholdExceeded;

    public int getTotalTests() {
        return totalTests;
    }

    public void incrementTotalTests() {
        // Use from one thread only: ++ on a plain int is not atomic, so concurrent calls can lose
        // counts.
        ++totalTests;
    }

    public int getTotalFailedTests() {
        return totalFailedTests;
    }

    public void incrementTotalFailedTests() {
        ++totalFailedTests;
    }

    public int getTotalSkippedTests() {
        return totalSkippedTests;
    }

    public void incrementTotalSkippedTests() {
        ++totalSkippedTests;
    }

    /**
     * Failed tests whose failure was not caused by a Selenium action.
     */
    public int getTotalMiscFailures() {
        return totalMiscFailures;
    }

    public void incrementTotalMiscFailures() {
        ++totalMiscFailures;
    }

    /**
     * Tests that ran longer than the benchmarking threshold allows.
     */
    public int getTotalThresholdExceeded() {
        return totalThresholdExceeded;
    }

    public void incrementTotalThresholdExceeded() {
        ++totalThresholdExceeded;
    }
}
