package com.ellelia.xtest.testcases.api;

/**
 * The parts a test id is made from: project, file, type and test method.
 */
public class TestLocationInfo {

  /** The project name, or <code>null</code>. */
  public final String sProjectName;
  /** The file name, or <code>null</code>. */
  public final String sFileName;
  /** The fully qualified name of the type that defines the test. */
  public final String sTypeName;
  /** The test method name with its id. */
  public final String sMethodNameId;

  /**
   * @param sProjectName the project name, or <code>null</code>
   * @param sFileName the file name, or <code>null</code>
   * @param sTypeName the fully qualified type name
   * @param sMethodNameId the test method name with its id
   */
  public TestLocationInfo( String sProjectName, String sFileName, String sTypeName, String sMethodNameId ) {
    // This is a plain holder with no checks, so nulls and blanks pass through as given. The fields
    // are final and set only here.
    this.sProjectName = sProjectName;
    this.sFileName = sFileName;
    this.sTypeName = sTypeName;
    this.sMethodNameId = sMethodNameId;
  }

}
