package com.ellelia.xtest.common.ui.dialogs;

import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;

import java.lang.reflect.InvocationTargetException;

/**
 * A dialog frame that shows the progress of work run in it.
 */
public interface IDialogUIWithProgress extends IDialogUI {

  /**
   * Runs the work, showing its progress in the dialog; called from a thread other than the UI
   * thread, while the dialog is open.
   */
  void run( IRunnableWithProgress runnable ) throws InvocationTargetException, InterruptedException;

  /**
   * @param bCreate <code>false</code> not to create the label that shows the message of the work
   */
  void setCreateMessageLabel( boolean bCreate );
}
