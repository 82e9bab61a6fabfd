/*
 * Holds the localized message strings for the forward-flow rules as public static fields, which
 * the static initializer asks the inherited external message loader to fill.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;

final class Messages extends ExternalNLS {
  
  static {
    // Runs once when the class is first used, so every field below is populated before any rule
    // reads it.
    initExternalMessages(Messages.class);
  }
  
  private Messages(){}

  public static String NullPointerRuleEnforcer_EXPRESSION_MAY_POSSIBLY_BE_NULL;
  public static String DIFFCS_Locking;
  public static String DIFFCS_Unlocking;
  public static String MLOCK_Method;
  public static String MLOCK_Methods;
  public static String MLOCK_Unknown;
  /**
   * The missing-lock presentation provider reads these two messages: the first for the reported
   * point, the second for every later path element.
   */
  public static String MLOCK_INCORRECT_SYNCHRONIZATION;
  public static String MLOCK_EXAMPLE_OF_CORRECT_USAGE;
  public static String NOT_INTIALIZED_HIDDEN_METHOD_PATH;
  public static String VDTOR_PointMessage;
  public static String VDTOR_CauseMessage;
  public static String VDTOR_TrackedVariableMessage;
  public static String VDTOR_ViolationMsgPattern;
  public static String VDTOR_ViolationMsgPatternPure;
  public static String VCTOR_PointMessage;
  public static String VCTOR_CauseMessage;
  public static String VCTOR_TrackedVariableMessage;
  public static String VCTOR_ViolationMsgPattern;
  public static String VCTOR_ViolationMsgPatternPure;
}
