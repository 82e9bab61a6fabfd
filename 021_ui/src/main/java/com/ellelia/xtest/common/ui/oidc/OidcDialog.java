/*
 * Shows a modal progress dialog that asks the user to log in through the browser while a worker
 * thread runs the token task. open stores the task and, synchronously on the UI thread, creates
 * the dialog, starts a thread that runs the task through the dialog UI, then opens the dialog. The
 * task calls finish when it ends, which sets the finished flag and disposes the dialog. If open
 * gets past the UI call with the flag unset, or Cancel is pressed, the browser wait and the task's
 * monitor are cancelled.
 */
package com.ellelia.xtest.common.ui.oidc;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.oidc.AccessTokenData;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.dialogs.XDialogPage;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Dialog for OIDC authentication
 */
public class OidcDialog extends XDialogPage {

  /**
   * accessTokenData may be null, which processCancelled checks; the dialog UI is kept so finish
   * can dispose it.
   */
  OidcDialog(IParasoftPreferenceStore rulesStore, IDialogUIWithProgress preferencePageUI,
             IXEditorsFactory xEditorsFactory, AccessTokenData accessTokenData) {
    super(rulesStore, preferencePageUI, xEditorsFactory);
    _dialogUI = preferencePageUI;
    _accessTokenData = accessTokenData;
  }

  @Override
  public void addAllControls() {

    IXContainer supptypeContainer = _xEditorsFactory.createContainer("_oidc.type.group", null); //$NON-NLS-1$

    supptypeContainer.add(_xEditorsFactory.createLabel("open.id.info", Messages.AUTHENTICATION_IN_BROWSER_NEEDED)); //$NON-NLS-1$

    addControl(supptypeContainer);

  }

  /**
   * Runs on the worker thread from the task's finally block; the flag is set before disposal so
   * open does not treat a completed task as cancelled.
   */
  public void finish() {
    _finished = true;
    /*
     * Dispose the dialog in the UI thread.
     */
    UUIApplication.get().runInUIThread(false, new SafeRunnable() {
      @Override
      protected void runImpl() throws Throwable {
        _dialogUI.dispose();
      }
    });
  }

  /**
   * Always returns false; callers read the outcome from the task itself.
   */
  public boolean open(IRunnableWithProgress runnable) {
    _task = runnable;

    final IDialogUIWithProgress dialogUI = (IDialogUIWithProgress)getDialogUI();

    runUIOperation(true, new IUIOperation() {

      public void run() {
        dialogUI.create();
        // The task runs off the UI thread so that thread stays free to show and update the modal
        // dialog.
        new Thread(new Runnable() {

          public void run() {
            try {
              dialogUI.run(runnable);
            }
            catch (Throwable e) {
              Logger.getLogger().warn(e);
            }
          }

        }).start();
        dialogUI.open();
      }

    });

    if (!_finished)
      processCancelled();

    return false;
  }

  @Override
  public void cancelIsPressed() {
    processCancelled();
  }

  private void processCancelled() {

    if (_accessTokenData != null) {
      _accessTokenData.cancellBrowser();
    }

    // The task must be an OidcUIService.OpenBrowserTask or this cast fails; its monitor stays null
    // until runImpl starts, hence the null check.
    IProgressMonitor monitor = ((OidcUIService.OpenBrowserTask)_task)._monitor;
    if (monitor != null && !monitor.isCanceled()) {
      monitor.cancel();
    }
  }

  private void runUIOperation(boolean bSync, final IUIOperation uiOperation) {
    UUIApplication.get().runInUIThread(bSync, new Runnable() {

      public void run() {
        try {
          // Skips the operation once the page UI has been disposed; any throwable is logged rather
          // than thrown into the UI thread.
          if (!_pageUI.isDisposed()) {
            uiOperation.run();
          }
        }
        catch (Throwable th) {
          Logger.getLogger().warn(th);
        }
      }
    });
  }

  private interface IUIOperation {

    void run();
  }

  private boolean _finished = false;

  private final IDialogUIWithProgress _dialogUI;

  private IRunnableWithProgress _task;

  private final AccessTokenData _accessTokenData;
}
