package com.ellelia.xtest.common.ui.dialogs;

/**
 * A choice in a dialog, compared by identity through is(), so the constants below tell answers
 * apart even when their texts match.
 */
public final class DialogAnswer {

  private String _sText;

  /**
   * Gives empty-text answers; NO_ANSWER and NO_ANSWER_FORCED_CLOSE both use it and differ only as
   * instances.
   */
  private DialogAnswer() {
    this( "" );
  }

  /**
   * A null text is refused here, yet setText does not check for null.
   */
  public DialogAnswer( String sText ) {
    if( sText == null ) {
      throw new IllegalArgumentException( "There must be a text corresponding to the answer." );
    }

    this._sText = sText;
  }

  public String getText() {
    return _sText;
  }

  public void setText( String sText ) {
    _sText = sText;
  }

  /**
   * Checks whether the answer is the same instance as the tested one
   */
  public boolean is( DialogAnswer tested ) {
    if( this == tested ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns a string representation of the object.
   */
  @Override
  public String toString() {
    return _sText;
  }

  /**
   * YES answer constant
   */
  public static final DialogAnswer YES = new DialogAnswer( Messages.DialogAnswer_Yes );

  /**
   * NO answer constant
   */
  public static final DialogAnswer NO = new DialogAnswer( Messages.DialogAnswer_No );

  /**
   * OK answer constant
   */
  public static final DialogAnswer OK = new DialogAnswer( Messages.DialogAnswer_OK );

  /**
   * CANCEL answer constant
   */
  public static final DialogAnswer CANCEL = new DialogAnswer( Messages.DialogAnswer_Cancel );

  /**
   * Answer when no answers are possible in dialog
   */
  public static final DialogAnswer NO_ANSWER = new DialogAnswer();

  /**
   * Answer when user force the dialog to be closed ( using the [X] button on the dialog for instance )
   */
  public static final DialogAnswer NO_ANSWER_FORCED_CLOSE = new DialogAnswer();

}
