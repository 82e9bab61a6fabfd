package com.ellelia.xtest.language.api.models.security;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Messages of the security models and rules.
 */
public final class Messages extends NLS {

  public static String JavaTaintedDataRule_INJECTION_OF_TO;
  public static String JavaTaintedDataRule_USER_DEFINED_TAINTED_TYPE;
  public static String SensitiveDataRule_MessagePattern;
  public static String SensitiveData_LEAKAGE_OF_VIA;
  public static String SensitiveData_SOURCE;
  public static String SensitiveData_USAGE;
  public static String SensitiveData_VALUE;
  public static String TAINTED_DATA_RETURN_STATEMENT_CAUSE_POINT;
  public static String TAINTED_DATA_RULE_SHOW_ASSERTION_FAILS_MESSAGE;
  public static String TAINTED_DATA_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
  public static String TAINTED_DATA_RULE_VALUE;
  public static String TaintedDataAllocRule_MessagePattern;
  public static String TaintedDataArrayRule_MessagePattern;
  public static String TaintedDataArrayRule_MessagePattern_1;
  public static String TaintedDataArrayRule_MessagePattern_2;
  public static String TaintedDataArrayRule_MessagePattern_3;
  public static String TaintedDataCategory_TAINTED_DATA_SOURCE_SPRING_HTTP_REQUEST;
  public static String TaintedDataCategory_TAINTED_DATA_SOURCE_USER_DEFINED;
  public static String TaintedDataRule_MessagePattern;

  static {
    initMessages( Messages.class );
  }

  private Messages() {
  }
}
