/*
 * Declares the checker package's message strings as public static String fields. When the class is
 * loaded, it hands itself to ExternalNLS.initExternalMessages. Callers read the fields directly
 * and never create an instance.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

/**
 * Final, with a private constructor, so it is only ever used through its static fields.
 */
public final class Messages extends ExternalNLS {

  /**
   * The declarations assign nothing and the fields are not final. Any value they hold comes from
   * the initializer call in the static block, which runs before outside code can read them.
   */
  public static String  EngineInitializer_INITIALIZING_PRESCAN;
  public static String  EngineInitializer_INITIALIZING_IN_PROGRESS_TEMPLATE;
  public static String  EngineInitializer_FINALIZING_PRESCAN;
  public static String  EngineInitializer_GRAPH_SCANNING;
  public static String  ViolationDumperUtil_THROWS_AN_EXCEPTION;
  public static String  ViolationDumperUtil_THROWS;
  public static String  ViolationDumperUtil_Contains_critical_data_flow;
  public static String  ViolationDumperUtil_Critical_data_flow;
  public static String  FAChangeListener_CONFIRM_STOP_TITLE;
  public static String  FAChangeListener_CONFIRM_STOP_QUESTION;
  public static String  UTVerificationRunnable_VERIFYING_EXECUTION_VIOLATIONS;
  public static String  UTVerificationRunnable_VERIFYING_VIOLATION_IN_FILE_PHASE;
  public static String  UTVerificationRunnable_VIOLATIONS_FOR_FLOWANALYSIS_CHECKING;
  public static String  UTVerificationRunnable_PROGRESS_TEXT_PATTERN;
  public static String  FlowAnalysisRunnable_INITIALIZING;
  public static String  FlowAnalysisChecker_SECOND_PASS;
  public static String  FaTimeouts_HEADER;
  public static String  FaBadValue_HEADER;
  public static String  FaBadValue_MESSAGE;
  public static String  FaTimeStrategy_TIME;
  public static String  FaTimeStrategy_INSTRUCTIONS;
  public static String  FaInstrStrategy_TIME;
  public static String  FaInstrStrategy_INSTRUCTIONS;
  public static String  FAPreAnalysis_MESSAGE;
  public static String  Annotations_Throws_Generic;
  public static String  Annotations_Throws;
  /**
   * Constructor just for static messages class.
   */
  private Messages() {
		// Exists only to make the constructor private; no instance is ever created within this
		// class.
		super();
	}

  static {
		// Runs once, at class initialization, passing this class so the external message loader
		// can work on the fields declared above.
		ExternalNLS.initExternalMessages(Messages.class);
	}
}
