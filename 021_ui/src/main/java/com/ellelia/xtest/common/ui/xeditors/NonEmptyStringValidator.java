package com.ellelia.xtest.common.ui.xeditors;

/**
 * An empty or whitespace-only value fails only while the editor is enabled and, for text editors,
 * editable.
 */
public class NonEmptyStringValidator implements IXEditorValidator {

  /**
   * Message displayed when no value is specified
   */
  private String _sMessage = null;

  /**
   * Editor on which validator validates data.
   */
  protected final IXEditor _validatedEditor;

  /**
   * Validates user input.
   * @param sMessage error message displayed on editor where wrong data is specified
   * @param editorToValidate editor whose data is validated
   */
  @SuppressWarnings("hiding")
  public NonEmptyStringValidator(String sMessage, IXEditor editorToValidate) {
    _sMessage = sMessage;
    _validatedEditor = editorToValidate;
  }

  /**
   * Checks whether data is not empty.
   */
  @Override
  public XEditorValidatorResult validate(Object data) {
    // if editor is not enabled, it is ok to leave this field empty
    if (_validatedEditor.isEnabled()) {
      // an editor can be of IXText type, but not text field
      if (!(_validatedEditor instanceof IXText) || ((IXText)_validatedEditor).isTextFieldEditable()) {
        // Null is treated as an empty string, so it fails with the configured message.
        if (data == null) {
          data = "";//$NON-NLS-1$
        }

        // A non-String value gives an error result without a message and logs a warning.
        if (!(data instanceof String)) {
          Logger.getLogger().warnTrace("Invalid object class, expeced String, got " + data);
          return XEditorValidatorResult.createErrorResult();
        }

        String sData = (String)data;
        // Whitespace counts as empty: "  " fails just like "".
        if (sData.trim().length() == 0) {
          return XEditorValidatorResult.createErrorResult(_sMessage);
        } else {
          return XEditorValidatorResult.createOkResult();
        }
      } else {
        // if text field is not editable, validation is not needed
        return XEditorValidatorResult.createOkResult();
      }
    }
    return XEditorValidatorResult.createOkResult();
  }
}//End: class
