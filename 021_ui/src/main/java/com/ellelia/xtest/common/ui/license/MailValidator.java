/*
 * Checks an email field: input that is not a String is an error, an empty string passes, and any
 * other text must match the pattern as a whole.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;

import java.util.regex.Pattern;

public class MailValidator implements IXEditorValidator {

  /**
   * Needs some text, an @, more text, a dot and at least one final character; text with no dot
   * after an @ fails.
   */
  private static final Pattern PATTERN = Pattern.compile(".+@.+\\..+");

  /**
   * A null value fails the instanceof test and therefore gets the error result.
   */
  @Override
  public XEditorValidatorResult validate(Object data) {
    if (!(data instanceof String)) {
      return XEditorValidatorResult.createErrorResult(Messages.EMAIL_ADDRESS_INVALID_ERROR);
    }
    if (!isValid((String)data)) {
      return XEditorValidatorResult.createErrorResult(Messages.EMAIL_ADDRESS_INVALID_ERROR);
    }
    return XEditorValidatorResult.createOkResult();
  }

  private static boolean isValid(String email) {
    boolean ret = true;
    // Empty input counts as valid, so this check alone leaves the field optional.
    if (!UString.isEmpty(email)) {
      ret = PATTERN.matcher(email).matches();
    }
    return ret;
  }

}
