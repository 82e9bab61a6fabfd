/*
 * Shows a modal, fixed-size dialog with a single message while a task runs on a separate thread.
 * open creates the dialog, starts the task through the dialog's progress runner, then opens the
 * dialog. The OK button starts disabled. The setters and close hand their work to the UI thread
 * through runUIOperation. That method drops the work once the page is disposed and logs any
 * failure instead of throwing it.
 */
package com.ellelia.xtest.common.ui.suppressions;

import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IDialogUI;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.dialogs.XDialogPage;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public class SuppressionProgressDialog extends XDialogPage {

  private IXLabel _messageLabel;

  /**
   * Uses a temporary preference store plus the application's progress dialog UI and editor
   * factory.
   */
  public SuppressionProgressDialog() {
    this(UApplication.get().getPreferenceStoreFactory().getTempPreferenceStore(UIServiceContext.get()), //
        UUIApplication.get().getPreferenceUIFactory().createDialogUIWithProgress(), //
        UUIApplication.get().getXEditorsFactory());
  }

  public SuppressionProgressDialog(IParasoftPreferenceStore store, IDialogUI dialogUI, IXEditorsFactory xEditorsFactory) {
    super(store, dialogUI, xEditorsFactory);
    dialogUI.setModal(true);
    dialogUI.showMessagesAtTheBottom(true);
    dialogUI.setInitialSize(460, 160);
    dialogUI.setTitle(Messages.PARASOFT_SUPPRESSIONS);
  }

  public boolean open(final IRunnableWithProgress runnable) {
    // This cast requires the dialog UI given to the constructor to support progress, as the one
    // from the default constructor does.
    final IDialogUIWithProgress preferenceDialog = (IDialogUIWithProgress)getDialogUI();
    // The dialog is created before the worker starts, so the runnable is handed to a dialog that
    // already exists.
    preferenceDialog.create();
    if (runnable != null) {
      Thread th = new Thread(new Runnable() {

        @Override
        public void run() {
          try {
            // Any Throwable from the task is logged as a warning and is not passed on; open's
            // return value does not depend on it.
            preferenceDialog.run(runnable);
          }
          catch (Throwable e) {
            Logger.getLogger().warn(e);
          }
        }
      });
      th.start();
    }
    // With a null runnable the dialog simply opens with nothing running.
    return preferenceDialog.open();
  }

  /**
   * @see com.ellelia.xtest.common.ui.xeditors.page.XControlsPage#addAllControls()
   */
  @Override
  public void addAllControls() {
    _messageLabel = _xEditorsFactory.createLabel("message-label-id", Messages.CONVERTING_OLD_STYLE);
    _messageLabel.setWrap(true);
    _messageLabel.setGrabHorizontalSpace(true);
    addControl(_messageLabel);
    IDialogUIWithProgress dialogUI = (IDialogUIWithProgress)getDialogUI();
    // OK stays disabled until setOkButtonEnable(true) is called.
    dialogUI.setOkButtonEnable(false);
  }

  public void setCompletedLabel(final String sLabel) {
    runUIOperation(new IUIOperation() {
      public void run() {
        _messageLabel.setLabelText(sLabel, true);
      }
    });
  }

  public void setOkButtonEnable(final boolean bEnable) {
    runUIOperation(new IUIOperation() {

      public void run() {
        IDialogUI dialogUI = getDialogUI();
        // The dialog UI is checked as well as the page, since either may already be disposed when
        // the queued operation runs.
        if (!dialogUI.isDisposed()) {
          dialogUI.setOkButtonEnable(bEnable);
        }
      }
    });
  }

  public void setCancelButtonEnable(final boolean bEnable) {
    runUIOperation(new IUIOperation() {

      public void run() {
        IDialogUI dialogUI = getDialogUI();
        if (!dialogUI.isDisposed()) {
          dialogUI.setCancelButtonEnable(bEnable);
        }
      }
    });
  }

  public void close() {
    runUIOperation(new IUIOperation() {

      public void run() {
        // Disposal is queued like the other operations, so it is skipped if the page is already
        // disposed.
        getDialogUI().dispose();
      }
    });
  }

  // /////////////////////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  // /////////////////////////////////////////////////////////////////////////////////

  private void runUIOperation(final IUIOperation uiOperation) {
    // Each operation is wrapped here so it gets the same disposed check and error logging.
    UUIApplication.get().runInUIThread(false, new Runnable() {

      public void run() {
        try {
          // Skips the work once the page UI is disposed.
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

  // /////////////////////////////////////////////////////////////////////////////////
  // PRIVATE INTERFACES/CLASSES
  // /////////////////////////////////////////////////////////////////////////////////

  private interface IUIOperation {

    /**
     * Invoked on the UI thread by runUIOperation.
     */
    public void run();
  }
}
