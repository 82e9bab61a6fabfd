/*
 * Read-only view of a test's outcome flags and its error, stack trace and system-error text.
 */
package com.ellelia.selenic.session.processor;

public interface ITestResult {

    boolean hasError();

    boolean hasFailure();

    boolean isSkipped();

    String getErrorMsg();

    String getStacktraceMsg();

    String getSystemError();

}
