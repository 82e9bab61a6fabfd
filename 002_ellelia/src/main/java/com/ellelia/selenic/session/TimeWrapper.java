/*
 * Holds a test's execution time and its average execution time, both converted from milliseconds
 * to seconds rounded to two decimals. Each is null when its source is missing. The execution time
 * is the duration in the invocation's time metadata.
 */
package com.ellelia.selenic.session;

public class TimeWrapper {

    private final Double averageTime;

    private final Double executionTime;

    public TimeWrapper(Long averageTime, ITestInvocation testInvocation) {
        this.averageTime = getSeconds(averageTime);
        this.executionTime = getSeconds(getTestExecutionTime(testInvocation));
    }

    public Double getAverageExecutionTime() {
        return averageTime;
    }

    public Double getExecutionTime() {
        return executionTime;
    }

    private static Long getTestExecutionTime(ITestInvocation testInvocation) {
        if (testInvocation == null){
            return null;
        } else {
            TimeMetaData timeMetaData = testInvocation.getTimeMetaData();
            if (timeMetaData != null) {
                return timeMetaData.getDuration();
            }
        }
        return null;
    }

    private static Double getSeconds(Long time) {
        // Example: 1234 ms gives 1.234 × 100 = 123.4, which rounds to 123 and then becomes 1.23.
        return time != null ? (Math.round(time / 1000.0d * 100) / 100.0) : null;
    }
}
