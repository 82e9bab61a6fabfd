package com.ellelia.jtest.common.basic.constants;

/**
 * Constants used through out the core product(s).
 */
public interface IConstants
{

  /**
   * The environment variable that gives the install directory.
   */
  String JTEST_HOME_ENV = "JTEST_HOME";

  String JTEST_EXEC_FILE = "jtestcli";

  String JTEST_DEFAULT_DIR = ".jtest";

  /////////////////////////////////////////////////////////////////////////////
  // exit codes
  /////////////////////////////////////////////////////////////////////////////

  int EXIT_CODE_OK = 0;
  /**
   * Violation codes are distinct powers of two, so they can be ORed together; for example static
   * plus execution violations give 6. Codes from 130 up are single failure statuses and are not
   * combined.
   */
  int EXIT_CODE_OTHER_VIOLATION = 1;
  int EXIT_CODE_STATIC_VIOLATION = 2;
  int EXIT_CODE_EXECUTION_VIOLATION = 4;
  /**
   * Has no EXIT_CODE_ prefix but belongs to the same bit set, with value 8.
   */
  int CODE_REVIEW_VIOLATION = 8;
  int EXIT_CODE_BAD_COMMAND_LINE = 130;
  int EXIT_CODE_EULA_NOT_ACCEPTED = 133;
  int EXIT_CODE_NOT_LICENSED = 134;
  int EXIT_CODE_INTERNAL_EXCEPTION = 135;
  int EXIT_CODE_CONFIGURATION_PROBLEM = 136;
  /**
   * Has no EXIT_CODE_ prefix but continues the failure range, with value 137.
   */
  int ERROR_INPUT_SCOPE = 137;

  /**
   * The default name of the tool used for friendly logging, dialogs, etc
   */
  String DISPLAY_NAME = "Jtest";

  String CUCUMBER = "Cucumber";

  /**
   * JUnit Id attribute value for JUnit 5 engine type.
   */
  String JUNIT_5_ID = "JUnit_5";

  /**
   * JUnit Id attribute value for JUnit (JUnit 4 engine) engine type.
   */
  String JUNIT_4_ID = "JUnit_4";

  /**
   * Filename used to persist mapping information between file being analyzed and related test case.
   */
  String TEST_INFO_FILENAME = "utdata";

  /**
   * A prefix that marks an attribute value holding a URI.
   */
  String URI_ATTRIBUTE_ID = "[URI]:";
  /**
   * Eclipse IDE Id
   */
  String ECLIPSE = "Eclipse";

  /**
   * IntelliJ IDE Id
   */
  String INTELLIJ = "Intellij IDEA";

  /**
   * The name of the ANT instance
   */
  String  ANT  = "Ant";

  /**
   * The name of the GRADLE instance
   */
  String  GRADLE  = "Gradle";

  /**
   * The name of the MAVEN instance
   */
  String  MAVEN  = "Maven";

  /**
   * Instrumentation Key for Azure Telemetry Client.
   */
  String TELEMETRY_INSTRUMENTATION_KEY = "<TELEMETRY_INSTRUMENTATION_KEY>";


}
