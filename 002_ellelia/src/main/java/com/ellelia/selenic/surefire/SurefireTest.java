package com.ellelia.selenic.surefire;

/**
 * The outcome of one test case in a Surefire report.
 */
public class SurefireTest {

    private final String name;
    private final Long executionTime;
    private final boolean error;
    private final boolean failure;
    private final boolean skipped;
    private final String errorMsg;
    private final String stacktraceMsg;
    private final String systemError;

    /**
     * Package-private, so only this package creates instances. The three flags are stored as
     * given; nothing here keeps error, failure and skipped from being set together.
     */
    SurefireTest(String name, Long executionTime, boolean error, boolean failure, boolean skipped, String errorMsg,
            String stacktraceMsg, String systemError) {
        this.name = name;
        // Boxed so that a missing time stays null instead of becoming zero.
        this.executionTime = executionTime;
        this.error = error;
        this.failure = failure;
        this.skipped = skipped;
        this.errorMsg = errorMsg;
        this.stacktraceMsg = stacktraceMsg;
        this.systemError = systemError;
    }

    public String getName() {
        return name;
    }

    /**
     * Milliseconds, or null when the report gives no time.
     */
    public Long getExecutionTime() {
        return executionTime;
    }

    public boolean hasError() {
        return error;
    }

    public boolean hasFailure() {
        return failure;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getStacktraceMsg() {
        return stacktraceMsg;
    }

    public String getSystemError() {
        return systemError;
    }
}
