package com.ellelia.xtest.common.ui.xeditors;

import java.util.Collection;

/**
 * Result of the validation of an editor's value: valid or not, with an optional message shown as
 * an error or as a warning (a value with a warning is still valid).
 */
public final class XEditorValidatorResult {

  /** No message. */
  public static final int MSG_TYPE_NONE = 0;

  /** Warning (information) message; the value is valid. */
  public static final int MSG_TYPE_WARNING = 1;

  /** Error message; the value is not valid. */
  public static final int MSG_TYPE_ERROR = 2;

  /**
   * Results are immutable, so one OK instance is shared and createOkResult always returns it.
   */
  private static final XEditorValidatorResult OK = new XEditorValidatorResult( true, null, MSG_TYPE_NONE );

  private final boolean _bResult;

  private final String _sMessage;

  private final int _msgType;

  private XEditorValidatorResult( boolean bResult, String sMessage, int msgType ) {
    _bResult = bResult;
    _sMessage = sMessage;
    _msgType = msgType;
  }

  public static XEditorValidatorResult createOkResult() {
    return OK;
  }

  /**
   * @return a failed result without message
   */
  public static XEditorValidatorResult createErrorResult() {
    return new XEditorValidatorResult( false, null, MSG_TYPE_ERROR );
  }

  public static XEditorValidatorResult createErrorResult( String sMessage ) {
    return new XEditorValidatorResult( false, sMessage, MSG_TYPE_ERROR );
  }

  public static XEditorValidatorResult createWarningResult( String sMessage ) {
    // A warning result is still valid, so a caller that checks only getResult accepts it.
    return new XEditorValidatorResult( true, sMessage, MSG_TYPE_WARNING );
  }

  /**
   * Validates the editors: the first error wins, else the first warning, else OK.
   */
  public static XEditorValidatorResult computeResult( Collection<? extends IXEditor> editors ) {
    return computeResult( OK, editors );
  }

  /**
   * Like {@link #computeResult(Collection)}, with a result of the caller's own checked first.
   */
  public static XEditorValidatorResult computeResult( XEditorValidatorResult ownResult,
                                                      Collection<? extends IXEditor> editors ) {
    // The caller's own error is returned before any editor is asked.
    if( !ownResult.getResult() ) {
      return ownResult;
    }
    // The caller's own warning is kept first, so it wins over the editors' warnings.
    XEditorValidatorResult warning = ownResult.getMsgType() == MSG_TYPE_WARNING ? ownResult : null;
    for( IXEditor editor : editors ) {
      XEditorValidatorResult result = editor.isValid();
      // An editor that returns null counts as valid and has no message.
      if( result == null ) {
        continue;
      }
      // The first failing editor stops the loop; later editors are not validated.
      if( !result.getResult() ) {
        return result;
      }
      if( warning == null && result.getMsgType() == MSG_TYPE_WARNING ) {
        warning = result;
      }
    }
    // Editor results without a message are never returned; the shared OK is returned instead.
    return warning != null ? warning : OK;
  }

  /**
   * @return <code>true</code> if the value is valid
   */
  public boolean getResult() {
    return _bResult;
  }

  public String getMessage() {
    return _sMessage;
  }

  /**
   * @return {@link #MSG_TYPE_NONE}, {@link #MSG_TYPE_WARNING} or {@link #MSG_TYPE_ERROR}
   */
  public int getMsgType() {
    return _msgType;
  }

  @Override
  public String toString() {
    // A warning prints as "OK: " followed by its message.
    return (_bResult ? "OK" : "ERROR") + (_sMessage != null ? ": " + _sMessage : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
