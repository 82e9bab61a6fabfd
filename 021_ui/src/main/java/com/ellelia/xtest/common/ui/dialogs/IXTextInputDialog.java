package com.ellelia.xtest.common.ui.dialogs;

/**
 * Dialog with a text input for requiring a line from user.
 */
public interface IXTextInputDialog extends IXDialog {

  void setRows( int nRows );

  void setColumns( int nColumns );

  void setInitialText( String sText );

  String getText();

  /**
   * Called on the entered text; a non-null result is an error, so the input is not accepted.
   */
  void setValidator( Validator validator );

  interface Validator {

    /**
     * @param sText text to test
     * @return the error for the given text, null if there is none
     */
    String getError( String sText );
  }
}
