/*
 * Checked exception for rule processing failures; each constructor forwards its message,
 * additional info and cause to the matching superclass constructor.
 * MethodCallProcessor.processVariables declares it.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.ParasoftException;

public class RuleEngineException extends ParasoftException {

  /**
   * The version of this class for serialization.
   */
  private static final long serialVersionUID = 1L;

  public RuleEngineException(String sMessage) { super(sMessage); }

  public RuleEngineException(String cstantMessage, Object additionalInfo) {
    super( cstantMessage, additionalInfo );
  }
  
  public RuleEngineException(Throwable cause) { super(cause); }
  
  public RuleEngineException(String sMessage, Throwable cause) {
    super(sMessage, cause);
  }

  public RuleEngineException(String cstantMessage, Object additionalInfo, Throwable cause) {
    super(cstantMessage, additionalInfo, cause);
  }
}
