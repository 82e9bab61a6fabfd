package com.ellelia.xtest.common.ui.chooser;

/**
 * Indicates the result of logical item validation and status note.
 */
public class ValidationResult {
  
  /**
   * Expected to hold one of the RESULT_ constants; the constructors do not check it.
   */
  private int _status = 0;
  private String _sMessage = null;
  
  /** Validation successful. */
  public static final int RESULT_OK      = 0;
  
  /** Validation successful but some issue found. */
  public static final int RESULT_WARNING = 1;
  
  /** Validation unsuccessful. */
  public static final int RESULT_ERROR   = 2;
  
  /**
   * Creates <code>ValidationResult</code>
   * @param status validation status
   * @param sMessage validation message describing issue or <code>null</code>
   */
  public ValidationResult(int status, String sMessage) {
    _status = status;
    _sMessage = sMessage;
  }
  
  
  /**
   * Creates <code>ValidationResult</code>
   * @param status validation status 
   */
  public ValidationResult(int status) {
    // The message stays null with this constructor.
    _status = status;
  }
  
  
  /**
   * Returns validation status. 
   */
  public int getStatus() {
    return _status;
  }
  
  /**
   * Returns message describing issue occurred during validation.
   */
  public String getMessage() {
    return _sMessage; 
  }
}
