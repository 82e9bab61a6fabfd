package com.ellelia.xtest.lic.client.ui.preferences;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;

import java.util.regex.Pattern;

public class MailValidator implements IXEditorValidator {

  @Override
  public XEditorValidatorResult validate( final Object data ) {
    if (!(data instanceof String)) {
      return XEditorValidatorResult.createErrorResult( Messages.EMAIL_ADDRESS_INVALID_ERROR );
    }
    if (!isValid( (String)data )) {
      return XEditorValidatorResult.createErrorResult( Messages.EMAIL_ADDRESS_INVALID_ERROR );
    }
    return XEditorValidatorResult.createOkResult();
  }

  private boolean isValid( String email ) {
    boolean ret = true;
    // An empty address is treated as valid, so the field can be left blank.
    if (!UString.isEmpty( email )) {
      ret = PATTERN.matcher( email ).matches();
    }
    return ret;
  }

  private static final Pattern PATTERN = Pattern.compile( ".+@.+\\..+" );

}
