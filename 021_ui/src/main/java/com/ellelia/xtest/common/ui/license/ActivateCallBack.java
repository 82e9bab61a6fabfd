/*
 * Handles the outcome of an asynchronous license activation. A null response is only logged, and a
 * true response needs nothing further. On false, a question dialog shown on the UI thread asks the
 * user whether to go to the license preferences, and OK opens that preference page.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.AnswersList;
import com.ellelia.xtest.common.ui.dialogs.DialogAnswer;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXQuestionDialog;

public final class ActivateCallBack implements IAsyncCallback<Boolean>
{
  public void onCompletion( AsyncResult<Boolean> result )
  {
    Boolean bFinished = result.getResponse();
    if( bFinished == null ) {
      Logger.getLogger().warn( "Got null response" );
      return;
    }
    if( bFinished.booleanValue() ) {
      return;
    }

    IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    final IXQuestionDialog dialog = dialogsFactory.createQuestionDialog( new AnswersList( DialogAnswer.OK,
                                                                                         DialogAnswer.CANCEL ) );  
    dialog.setTitle( Messages.ACTIVATE_LICENSE );
    dialog.setMessage( Messages.CANNOT_ACTIVATE_MSG );
    // The dialog is built here but opened inside the UI-thread runnable, which is why the local is
    // final for the anonymous class.
    UUIApplication.get().runInUIThread( true, new SafeRunnable() {

      @Override
      public void runImpl()
      {
        DialogAnswer answer = dialog.open();
        // A null answer and Cancel both end without any action.
        if( answer == null ) {
          return;
        }
        else if( answer.equals( DialogAnswer.OK ) ) {
          UUIApplication.get().openPreferences( "com.ellelia.xtest.common.LicensePreferencePage", null );
        }
      }
    } );
  }
}
