package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

/**
 * Initialization rule fragment for valid-invalid state controllers. 
 *
 */
public abstract class ValidInvalidInitializationRuleFragment extends DoubleStateInitializationRuleFragment {
  /** String "valid". */
  public static final String VALID = "valid";
  /** String "invalid". */
  public static final String INVALID = "invalid";
  
  /**
   * Constructor.
   * @param sMessage message id of the violation message.
   */
  protected ValidInvalidInitializationRuleFragment( String sMessage ) {
    // Only the invalid typestate is passed to the parent, so the expected state defaults to
    // invalid.
    super( sMessage, INVALID );
  }
}
