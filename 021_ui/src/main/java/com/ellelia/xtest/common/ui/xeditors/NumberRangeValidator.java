package com.ellelia.xtest.common.ui.xeditors;

import java.math.BigInteger;

/**
 * Validator that allows you to check if entered number is within indicated constraints.
 */
public class NumberRangeValidator implements IXEditorValidator {

  /**
   * Message displayed when validation fails.
   */
  private final String _sErrorMessage;

  /**
   * Editor on which validation will be done.
   */
  private final IXEditor _validatedFieldEditor;

  /**
   * Maximum allowed number or negative if there is no constraint.
   */
  private final long _maxNumber;

  /**
   * Minimum allowed number or negative if there is no constraint.
   */
  private final long _minNumber;

  /**
   * Creates instance validating given editor, minimum and maximum number is not limited.
   * @param editor editor to validate entered data
   * @param sErrorMessage error message displayed when data validation fails
   */
  public NumberRangeValidator(IXEditor editor, String sErrorMessage) {
    // Passing -1 for both limits disables both range checks.
    this(editor, sErrorMessage, -1, -1);
  }

  /**
   * Initializes validator.
   * @param editor editor to validate entered data
   * @param minNumber bottom range limit, negative means there is no bottom limit
   * @param maxNumber top range limit, negative means there is no top limit
   * @param sErrorMessage Error message displayed when data validation fails
   */
  @SuppressWarnings("hiding")
  public NumberRangeValidator(IXEditor editor, String sErrorMessage, long minNumber,
                              long maxNumber) {
    // A negative limit turns that check off, so a limit below zero cannot be enforced; 0 is a real
    // limit.
    _maxNumber = maxNumber;
    _minNumber = minNumber;
    _sErrorMessage = sErrorMessage;
    _validatedFieldEditor = editor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public XEditorValidatorResult validate(Object data) {
    // if editor is not enabled, its value is not validated
    if (!_validatedFieldEditor.isEnabled()) {
      return XEditorValidatorResult.createOkResult();
    }

    // Checked even though the editor is enabled: null or non-String data fails with the parse
    // message.
    if (!(data instanceof String)) {
      Logger.getLogger().errorTrace("Invalid object class, expeced String, got " + data);
      return XEditorValidatorResult.createErrorResult(Messages.CANNOT_PARSE_ERR_MSG);
    }

    XEditorValidatorResult result = null;

    try {
      // BigInteger avoids overflow, so "99999999999999999999" parses and is then compared to the
      // limits rather than failing as a format error. Decimals such as "1.5" throw
      // NumberFormatException.
      BigInteger value = new BigInteger(data.toString());
      // The lower limit is checked first; a value can only be reported too high once it passes the
      // minimum.
      if ((_minNumber >= 0) && (value.compareTo(BigInteger.valueOf(_minNumber)) < 0)) {
        result = XEditorValidatorResult.createErrorResult(getNumberTooLowErrorMessage());
      } else if ((_maxNumber >= 0) && (value.compareTo(BigInteger.valueOf(_maxNumber)) > 0)) {
        result = XEditorValidatorResult.createErrorResult(getNumberTooHighErrorMessage());
      } else {
        result = XEditorValidatorResult.createOkResult();
      }
    } catch (NumberFormatException ex) {
      result = XEditorValidatorResult.createErrorResult(getWrongNumberFormatErrorMessage());
    }
    return result;
  }

  /**
   * Error message that is displayed when given data cannot be parsed. Default implementation just returns provided
   * message.
   * @return error message when data format is incorrect
   */
  protected String getWrongNumberFormatErrorMessage() {
    return _sErrorMessage;
  }

  /**
   * Error message that is displayed when given number is higher than maximum. Default implementation just returns
   * provided message.
   * @return error message when number is too high
   */
  protected String getNumberTooHighErrorMessage() {
    return _sErrorMessage;
  }

  /**
   * Error message that is displayed when given number is lower than minimum. Default implementation just returns
   * provided message.
   * @return error message when number is too low
   */
  protected String getNumberTooLowErrorMessage() {
    return _sErrorMessage;
  }
}//End: class
