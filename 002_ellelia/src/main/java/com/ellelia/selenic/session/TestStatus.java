/*
 * Four outcomes a test run can end with.
 */
package com.ellelia.selenic.session;

public enum TestStatus {

    SUCCESS, FAILURE, SKIPPED, ERROR;

}
