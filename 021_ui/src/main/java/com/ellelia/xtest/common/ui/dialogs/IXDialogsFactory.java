/*
 * Creates each kind of dialog; question dialogs take their answer choices as an AnswersList.
 */
package com.ellelia.xtest.common.ui.dialogs;

public interface IXDialogsFactory {
  
  IXMessageDialog createMessageDialog();

  IXTextInputDialog createTextInputDialog();

  IXQuestionDialog createQuestionDialog( AnswersList answers );

  IXFileDialog createFileDialog();

  IXDirectoryDialog createDirectoryDialog();
}
