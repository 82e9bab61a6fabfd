package com.ellelia.xtest.common.ui.dialogs;

/**
 * Dialog whose answers come from the AnswersList given to the factory.
 */
public interface IXQuestionDialog extends IXDialog {

  /**
   * Sets a checkbox for the "Do not show this question again" action.
   *
   * @param toggle  object with the text and information concerning the check box.
   */
  void setToggle( DialogToggle toggle );
}
