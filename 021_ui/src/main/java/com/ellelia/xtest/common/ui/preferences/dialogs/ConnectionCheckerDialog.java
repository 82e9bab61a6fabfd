package com.ellelia.xtest.common.ui.preferences.dialogs;

import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IDialogUI;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.dialogs.XDialogPage;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

/**
 * Dialog showing a connecting message while a background task runs; the OK button stays disabled
 * until that task finishes.
 */
public class ConnectionCheckerDialog extends XDialogPage {

  private static final int _DEFULT_HEIGHT = 170;
  private static final int _DEFAULT_WIDTH = 500;

  private IXLabel _messageLabel = null;
  private String _sMessage = null;

  /**
   * Creates new instance of dialog.
   * @param preferenceStore instance of preference store
   * @param preferenceDialog instance of dialog UI
   * @param fieldEditorsFactory factory of field controls
   * @param sTitle dialog title
   * @param sMessage target shown in the connecting message
   * @param width dialog width
   * @param height dialog height
   */
  public ConnectionCheckerDialog(
    IParasoftPreferenceStore preferenceStore, IDialogUIWithProgress preferenceDialog,
    IXEditorsFactory fieldEditorsFactory, String sTitle, String sMessage, int width, int height ) {
    this(preferenceStore, preferenceDialog, fieldEditorsFactory, sTitle, sMessage, width, height, true);
  }

  /**
   * Creates new instance of dialog.
   * @param preferenceStore instance of preference store
   * @param preferenceDialog instance of dialog UI
   * @param fieldEditorsFactory factory of field controls
   * @param sTitle dialog title
   * @param sMessage target shown in the connecting message
   * @param width dialog width
   * @param height dialog height
   * @param createMessageLabel flag that indicates if label with message should be created
   * (default true)
   */
  public ConnectionCheckerDialog(
    IParasoftPreferenceStore preferenceStore, IDialogUIWithProgress preferenceDialog,
    IXEditorsFactory fieldEditorsFactory, String sTitle, String sMessage, int width, int height,
    boolean createMessageLabel ) {
    // The dialog UI is configured here, before any controls exist, so the OK button starts
    // disabled and only the worker in open() or a caller enables it.
    super(preferenceStore, preferenceDialog, fieldEditorsFactory);
    preferenceDialog.setCreateMessageLabel(createMessageLabel);
    preferenceDialog.setModal(true);
    preferenceDialog.showMessagesAtTheBottom(true);
    preferenceDialog.setOkButtonEnable(false);
    preferenceDialog.setTitle(sTitle);
    preferenceDialog.setInitialSize(width, height);
    _sMessage = sMessage;
  }

  /**
   * Creates new instance of dialog.
   * @param sTitle dialog title
   * @param sMessage target shown in the connecting message
   * @param width dialog width
   * @param height dialog height
   */
  public ConnectionCheckerDialog( String sTitle, String sMessage, int width, int height ) {
    this(sTitle, sMessage, width, height, true);
  }

  /**
   * Creates new instance of dialog.
   * @param sTitle dialog title
   * @param sMessage target shown in the connecting message
   * @param width dialog width
   * @param height dialog height
   * @param createMessageLabel flag that indicates if label with message should be created
   * (default true)
   */
  public ConnectionCheckerDialog(
      String sTitle, String sMessage, int width, int height, boolean createMessageLabel ) {
    this(
        UApplication.get().getPreferenceStoreFactory().getTempPreferenceStore(UIServiceContext.get()),
        UUIApplication.get().getPreferenceUIFactory().createDialogUIWithProgress(),
        UUIApplication.get().getXEditorsFactory(),
        sTitle, sMessage, width, height, createMessageLabel);
  }

  /**
   * Creates new instance of dialog with default size.
   * @param sTitle dialog title
   * @param sMessage target shown in the connecting message
   */
  public ConnectionCheckerDialog( String sTitle, String sMessage ) {
    this(sTitle, sMessage, true);
  }

  /**
   * Creates new instance of dialog with default size.
   * @param sTitle dialog title
   * @param sMessage target shown in the connecting message
   * @param createMessageLabel flag that indicates if label with message should be created
   * (default true)
   */
  public ConnectionCheckerDialog( String sTitle, String sMessage, boolean createMessageLabel ) {
    this(
        UApplication.get().getPreferenceStoreFactory().getTempPreferenceStore(UIServiceContext.get()),
        UUIApplication.get().getPreferenceUIFactory().createDialogUIWithProgress(),
        UUIApplication.get().getXEditorsFactory(),
        sTitle, sMessage, _DEFAULT_WIDTH, _DEFULT_HEIGHT, createMessageLabel);
  }

  @Override
  public void addAllControls() {
    // Reads the target set in the constructor; a null target is passed to the formatter as it is.
    String sMessage = NLS.getFormatted( Messages.CONNECTING_TO, new Object[] { _sMessage } );
    _messageLabel = _xEditorsFactory.createLabel("message-label-id", sMessage); //$NON-NLS-1$
    _messageLabel.setWrap(true);
    _messageLabel.setGrabHorizontalSpace(true);
    addControl( _messageLabel );
  }

  /**
   * Sets the text of the message label.
   * It can be called from separate thread
   * @param sLabel completed label to set
   */
  public void setCompletedLabel( final String sLabel ) {
    runUIOperation(new IUIOperation() {

      @Override
      public void run()
      {
        // Runs only on the UI thread and only while the page is not disposed, but assumes
        // addAllControls() has already created the label.
        _messageLabel.setLabelText(sLabel, true);
      }
    });
  }

  /**
   * Sets active state of OK button.
   * It can by called from separate thread
   * @param bEnable if <code>true</code> button was activated in other case was disabled
   */
  public void setOkButtonEnable( final boolean bEnable ) {
    runUIOperation(new IUIOperation() {

      @Override
      public void run()
      {
        // The page may be alive while the dialog itself is already disposed, so the dialog is
        // checked separately.
        IDialogUI dialogUI = getDialogUI();
        if (!dialogUI.isDisposed()) {
          dialogUI.setOkButtonEnable(bEnable);
        }
      }
    });
  }

  /**
   * Closes window
   */
  public void close() {
    runUIOperation(new IUIOperation() {

      @Override
      public void run()
      {
        getDialogUI().dispose();
      }
    });
  }

  /**
   * Posts the operation to the UI thread without waiting for it, so callers on worker threads
   * never block. Operations are dropped once the page is disposed, and any failure is logged
   * rather than thrown to the UI loop.
   */
  private void runUIOperation(final IUIOperation uiOperation) {
    UUIApplication.get().runInUIThread(false, new Runnable()
      {
        @Override
        public void run()
        {
          try {
            if (!_pageUI.isDisposed()) {
              uiOperation.run();
            }
          } catch(Throwable t) {
            Logger.getLogger().warn(t);
          }
        }
      });
  }

  /**
   * Opens dialog window and run in another thread provided method.
   * Provided method can use methods ConnectionCheckerDialog.setCompletedLabel,
   * setOkButtonEnable, close that can by called from separate thread as well.
   * @param runnable object that will be run in separate thread, can be null to skip run method
   * @return true when pressed OK button
   */
  public boolean open( final IRunnableWithProgress runnable ) {
    // create() must come before the worker starts so that UI operations posted from it find a
    // built page.
    final IDialogUIWithProgress preferenceDialog = (IDialogUIWithProgress)getDialogUI();
    preferenceDialog.create();
    if (runnable != null) {
      Thread thread = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            try {
              // Failures in the task are only logged; the finally block still enables OK so the
              // user can always dismiss the dialog.
              preferenceDialog.run(runnable);
            } catch (Throwable t) {
              Logger.getLogger().warn(t);
            } finally {
              setOkButtonEnable(true);
            }
          }
        });
      thread.start();
    }
    // Blocks because the dialog is modal; the worker thread keeps running in parallel.
    return preferenceDialog.open();
  }

  private interface IUIOperation
  {
    public void run();
 }
}
