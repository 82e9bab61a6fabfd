/*
 * Validates editor text as a port number. It first runs the inherited non-empty check, then parses
 * the value as an integer and requires it to lie between the configured minimum and 65535
 * inclusive. A disabled editor always passes.
 */
package com.ellelia.xtest.common.ui;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.xeditors.IXEditor;
import com.ellelia.xtest.common.ui.xeditors.NonEmptyStringValidator;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;

/**
 * Validate if an editor value is a valid port number.
 *
 */
public class PortNumberStringValidator extends NonEmptyStringValidator {

  private final int minValue;
  public static final int MAX_PORT = 65535;

  public PortNumberStringValidator(IXEditor xEditor, int minValue){
    super(Messages.EMPTY_REPORT_SERVER_PORT_MESSAGE, xEditor);
    this.minValue = minValue;
  }
  
  public XEditorValidatorResult validate( Object data )
  {
    // A disabled editor is skipped before any other check, so empty or bad text in it never
    // produces an error.
    if(!_validatedEditor.isEnabled()){
      return XEditorValidatorResult.createOkResult();
    }
    XEditorValidatorResult result = super.validate( data );
    if(!result.getResult()){
      return result;
    }
    // Null data that already passed the parent check is returned with the parent's result
    // unchanged.
    if(data==null){
      return result;
    }
    // Text that will not parse and values outside the range, for example "80a" or 70000 with a
    // minimum of 1, all yield the same message, which names only the minimum.
    try {
      int portValue = Integer.parseInt(data.toString());
      if(portValue < minValue){
        return XEditorValidatorResult.createErrorResult( errorMessage(minValue) );  
      }
      if(portValue > MAX_PORT){
        return XEditorValidatorResult.createErrorResult( errorMessage(minValue) );  
      }
    }
    catch ( NumberFormatException ex ) {
      return XEditorValidatorResult.createErrorResult( errorMessage(minValue) );
    }
    return result;
  }

  /**
   * @param minPortValue the lowest accepted port number.
   * @return the error message for invalid port numbers.
   */
  public static String errorMessage( int minPortValue )
  {
    return NLS.getFormatted( Messages.INVALID_PORT_MESSAGE, new Object[] {minPortValue} );
  }
}
