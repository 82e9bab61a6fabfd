package com.ellelia.xtest.analyzers.api;

/**
 * Provides information about the Parasoft Test Execution analyzer.
 *
 *
 * <p>Types of builtin analyzers:
 * <ul>
 *    <li><code>UT</code>- Unit testing</li>
 *    <li><code>FT</code>- Functional testing</li>
 *    <li><code>MT</code>- manual testing</li>
 *    <li><code>OTHER</code>- other analyzers</li>
 * </ul>
 */
public interface IExecutionAnalyzerInfo extends IAnalyzerInfo
{
  /**
   * Unit Testing type.
   */
  public static final String UNIT_TESTING       = "UT";

  /**
   * Functional Testing type.
   */
  public static final String FUNCTIONAL_TESTING = "FT";

  /**
   * Manual Testing type.
   */
  public static final String MANUAL_TESTING     = "MT";

  /**
   * Other (not Unit Testing, Functional Testing, Manual Testing) type.
   */
  public static final String OTHER_EXECUTION_TYPE  = "OTHER";


  /**
   * Returns the execution type of the analyzer.
   */
  public String getExecutionType();

}
