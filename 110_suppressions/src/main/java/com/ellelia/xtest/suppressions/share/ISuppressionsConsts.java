package com.ellelia.xtest.suppressions.share;

/**
 * Shared keys, tag names and identifiers for suppression storage.
 */
public interface ISuppressionsConsts{

  /**
   * Stored key and default value for team/host.
   */
  public static final String TEAM_HOST_STORE_KEY = "team.host.store";

  /**
   * Stored key and default value for team/port.
   */
  public static final String TEAM_PORT_STORE_KEY = "team.port.store";

  /**
   * Local scope identifier.
   */
  public static final int LOCAL_STORAGE = 0;

  /**
   * Team Server scope identifier.
   */
  public static final int TEAM_STORAGE = 1;

  /**
   * File name where suppressions are held.
   */
  public static final String SUPPRESSIONS_FILE_NAME = "suppressions.xml";

  /**
   * ID of suppressions types extension point
   */
  public static final String EXTENSION_POINT_SUPPRESSIONS_TYPES = "suppressionsTypes";

  /**
   * Extension point 'suppressionTypes' attribute: 'id'.
   */
  public static final String ID_ATTR_NAME = "id";

  /**
   * Extension point 'suppressionTypes' attribute: 'creator'.
   */
  public static final String CREATOR_CLASS_ATTR_NAME = "creator";

  /**
   * Extension point 'suppressionTypes' attribute: 'filter'.
   */
  public static final String FILTER_CLASS_ATTR_NAME = "filter";

  /**
   * Status of connection with team server
   */
  public static final int STATUS_OK = 1;

  /**
   * Status of connection with team server: not TCM
   */
  public static final int STATUS_NOT_TCM = 2;

  /** Root XML-tag */
  public static final String SUPPRESSION_TAG = "TestResultSuppressionData";

  /** Sub-tag holding suppression reason. */
  public static final String REASON_TAG = "Reason";

  /** Sub-tag holding suppression user. */
  public static final String USER_TAG = "User";

  /** Sub-tag holding suppression date. */
  public static final String DATE_TAG = "Date";

  /** Sub-tag holding suppression result message. */
  public static final String RESULT_MESSAGE_TAG = "Message";

  /** Sub-tag holding suppression result severity. */
  public static final String RESULT_SEVERITY_TAG = "Severity";

  /** Sub-tag holding line number in the source file. */
  public static final String LINE_NUMBER_TAG = "LineNumber";

  /** Sub-tag holding ID of the observation(rule) responsible for suppression */
  public static final String RULE_ID_TAG = "RuleId";

  /** Sub-tag holding ID of the testable responsible for suppression */
  public static final String TEST_ID_TAG = "TestId";

}
