package com.ellelia.xtest.testcases.api;

/**
 * A detail (a message) reported by a test case run.
 */
public interface ITestCaseDetail {

  /**
   * Severity of a detail.
   */
  public enum Severity {
    /**
     * The only severity; getSeverity may still return null.
     */
    Normal
  }

  /**
   * Kind of a detail: found when running the test or statically.
   */
  public enum Type {
    /**
     * Static details are found without running the test.
     */
    Static, Runtime
  }

  /**
   * Returns the message of this detail.
   */
  public String getMessage();

  /**
   * Returns the severity of this detail, or <code>null</code>.
   */
  public Severity getSeverity();

  /**
   * Returns the kind of this detail.
   */
  public Type getType();

}
