/*
 * Runs OIDC browser login from the IDE: a modal progress dialog is shown while the inherited
 * browser-and-wait token flow runs on a worker thread, and the result is then reported in a
 * success or failure dialog. The constructor queues a UI-thread task that marks the service ready
 * and, if OIDC is enabled, tries to get a token at once. Each refresh runs on the UI thread and
 * holds the token data's lock while it either reuses an available token or runs the browser flow
 * and stores the new response. Token-available events fire only after that lock is released.
 */
package com.ellelia.xtest.common.ui.oidc;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.oidc.AccessTokenData;
import com.ellelia.xtest.common.oidc.AccessTokenResponse;
import com.ellelia.xtest.common.oidc.BrowserAuthenticationOidcService;
import com.ellelia.xtest.common.oidc.CallbackServerData;
import com.ellelia.xtest.common.oidc.OidcCancelledAuthException;
import com.ellelia.xtest.common.oidc.OidcException;
import com.ellelia.xtest.common.oidc.OidcInvalidCredentialsException;
import com.ellelia.xtest.common.oidc.OidcServiceDiagnostics;
import com.ellelia.xtest.common.oidc.OidcTimeoutException;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.application.IPreferenceUIFactory;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.AnswersList;
import com.ellelia.xtest.common.ui.dialogs.DialogAnswer;
import com.ellelia.xtest.common.ui.dialogs.IDialogUIWithProgress;
import com.ellelia.xtest.common.ui.dialogs.IXDialog;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.dialogs.IXQuestionDialog;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.util.List;
import java.util.Properties;

public class OidcUIService extends BrowserAuthenticationOidcService implements IOidcUIService, IDiagnosableService {

  private static final int _INIT_DIALOG_WIDTH = 415;
  private static final int _INIT_DIALOG_HEIGHT = -1;
  /**
   * Set only by updateServiceReady once the UI thread has run the task queued in the constructor.
   */
  private boolean _serviceReady = false;

  /**
   * Makes sure the dialog always closes: an OidcException from runImpl is kept for the caller
   * instead of thrown, and the monitor is cancelled and the dialog finished whatever the outcome.
   */
  abstract class OpenBrowserTask implements IRunnableWithProgress {

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException,
                                                     InterruptedException
    {
      try {
        monitor.startTask();

        try {
          runImpl(monitor);
        }
        catch (OidcException e) {
          catchedException = e;
        }
      }
      finally {
        // Cancelling here means processCancelled later finds the monitor already cancelled and
        // leaves it alone.
        if (!monitor.isCanceled()) {
          monitor.cancel();
        }
        _dialog.finish();
      }
    }


    abstract void runImpl(IProgressMonitor monitor) throws OidcException;

    protected OidcDialog _dialog;
    /**
     * Stays null after a normal run; exceptions other than OidcException are not stored and reach
     * OidcDialog's worker thread, which logs them.
     */
    OidcException catchedException;

    /**
     * Set by subclasses inside runImpl; OidcDialog reads it to cancel the running work when the
     * user cancels.
     */
    IProgressMonitor _monitor;
  }

  class OpenBrowserAndWaitTask extends OpenBrowserTask {

    /**
     * Stays null when the flow throws or is cancelled before it returns.
     */
    AccessTokenResponse response;

    public OpenBrowserAndWaitTask(OidcDialog dialog, AccessTokenData data) {
      super();
      _dialog = dialog;
      _data = data;
    }

    @Override
    void runImpl(IProgressMonitor monitor) throws OidcException {
      // Stored before the wait begins, so a Cancel press during the wait can reach this monitor.
      _monitor = monitor;
      response = openBrowserAndWait(_data, monitor);

    }

    private final AccessTokenData _data;
  }

  public OidcUIService(IParasoftServiceContext context) {
    super(context);
    // Readiness depends on the UI thread running the queued task, so isReady is false right after
    // construction.
    awaitReadiness();
  }

  @Override
  public boolean isReady() {
    return _serviceReady;
  }

  /**
   * Returns only after dialog.open, then reads the result from the task. A response with no
   * exception is returned, after an optional success dialog. Any other outcome is thrown, after an
   * optional failure dialog.
   */
  protected AccessTokenResponse runBrowserAndWaitForTokenResponse(AccessTokenData accessTokenData,
                                                                  boolean showResultDialog,
                                                                  boolean showFailureQuestionDialog
  )
    throws OidcException
  {

    OidcDialog dialog = createRunnableDialog(accessTokenData);

    OpenBrowserAndWaitTask task = createOpenBrowserAndWaitTask(dialog, accessTokenData);

    dialog.open(task);

    AccessTokenResponse response = task.response;
    OidcException catchedException = task.catchedException;

    if (response != null && catchedException == null) {
      if (showResultDialog) {
        showSuccessDialog(createDialogWithResult(Messages.SUCCESSFULLY_CONNECT, false));
      }
      return response;
    }

    // Example: the user presses Cancel before the browser answers, so response and exception are
    // both null; a cancellation exception is thrown with no dialog, and runRefreshInUIThread logs
    // it only at info level.
    if (catchedException == null) {
      catchedException = new OidcCancelledAuthException("Cancelled by user");
    }
    else {
      if (showResultDialog) {
        // A timeout shows its own message without the preference question. Invalid credentials
        // show the localized message, and so does any other failure with the generic text, both of
        // which may offer the question.
        if (catchedException instanceof OidcTimeoutException) {
          showFailedDialog(createDialogWithResult(catchedException.getMessage(), false));
        }
        else if (catchedException instanceof OidcInvalidCredentialsException) {
          showFailedDialog(createDialogWithResult(catchedException.getLocalizedMessage(), showFailureQuestionDialog));
        }
        else {
          showFailedDialog(createDialogWithResult(Messages.UNABLE_TO_CONNECT, showFailureQuestionDialog));
        }
      }
    }

    throw catchedException;
  }

  /**
   * Hook that lets subclasses supply their own task.
   */
  protected OpenBrowserAndWaitTask createOpenBrowserAndWaitTask(OidcDialog dialog,
                                                                AccessTokenData data)
  {
    return new OpenBrowserAndWaitTask(dialog, data);
  }

  /**
   * Runs the inherited monitor-based flow; the task calls this instead of this class's
   * dialog-driven overload of the same name.
   */
  private AccessTokenResponse openBrowserAndWait(AccessTokenData accessTokenData, IProgressMonitor monitor) throws OidcException {
    return super.runBrowserAndWaitForTokenResponse(accessTokenData, monitor);
  }

  /**
   * Builds a modal dialog with no OK button, width 415 and height -1, so only Cancel or finish can
   * close it.
   */
  private static OidcDialog createRunnableDialog(AccessTokenData accessTokenData) {
    final IPreferenceUIFactory uiFactory = UUIApplication.get().getPreferenceUIFactory();
    final IDialogUIWithProgress dialogUI = uiFactory.createDialogUIWithProgress();

    final IXEditorsFactory xEditorsFactory = UUIApplication.get().getXEditorsFactory();

    final OidcDialog dialog = new OidcDialog(UIServiceContext.get().getStore(), dialogUI, xEditorsFactory, accessTokenData);

    dialogUI.setModal(true);
    dialogUI.setOkButtonVisible(false);
    dialogUI.showMessagesAtTheBottom(true);
    dialogUI.setInitialSize(_INIT_DIALOG_WIDTH, _INIT_DIALOG_HEIGHT);
    dialogUI.setTitle(Messages.OIDC_AUTHENTICATION_TITLE);

    return dialog;
  }

  /**
   * With bShowQuestionDialog the dialog offers OK and Cancel, and showFailedDialog turns OK into
   * opening the OIDC preference page; otherwise a plain message dialog is built.
   */
  private static IXDialog createDialogWithResult(String sMessage, boolean bShowQuestionDialog) {
    if (bShowQuestionDialog) {
      final IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
      final IXQuestionDialog messageDialog = dialogsFactory.createQuestionDialog(new AnswersList(DialogAnswer.OK, DialogAnswer.CANCEL));
      messageDialog.setTitle(Messages.OIDC_AUTHENTICATION_TITLE);
      messageDialog.setMessage(sMessage);
      return messageDialog;
    }

    final IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    final IXMessageDialog messageDialog = dialogsFactory.createMessageDialog();
    messageDialog.setTitle(Messages.OIDC_AUTHENTICATION_TITLE);
    messageDialog.setMessage(sMessage);

    return messageDialog;
  }

  /**
   * Opens the dialog from a new thread that waits on a synchronous UI-thread run, so a caller
   * already on the UI thread returns without waiting for the user.
   */
  private static void showFailedDialog(final IXDialog dialog) {

    final Thread thread = new Thread(new SafeRunnable() {

      @Override
      public void runImpl() {
        UUIApplication.get().runInUIThread(true, new SafeRunnable() {

          @Override
          public void runImpl() {
            final DialogAnswer answer = dialog.open();
            // answer == null - closed by X
            if (answer == null) {
              return;
            }

            if (answer.equals(DialogAnswer.OK)) {
              // Opens the OIDC preference page by its id; Cancel does nothing.
              UUIApplication.get().openPreferences("com.ellelia.xtest.common.OidcPreferencePage", null); //$NON-NLS-1$
            }
          }
        });

      }
    });

    thread.start();
  }
  
  /**
   * Same thread-then-UI-thread pattern as showFailedDialog, with no answer handling.
   */
  private static void showSuccessDialog(final IXDialog dialog) {

    final Thread thread = new Thread(new SafeRunnable() {

      @Override
      protected void runImpl() {
        UUIApplication.get().runInUIThread(true, new SafeRunnable() {

          @Override
          protected void runImpl() {
            dialog.open();
          }
        });
      }
    });

    thread.start();
  }

  
  /**
   * Queues the readiness task without waiting for it, so the constructor returns before the UI
   * thread is known to be available.
   */
  protected void awaitReadiness() {
    Logger.getLogger().debug("OIDC begins waiting for UI thread to be available."); //$NON-NLS-1$
    UUIApplication.get().runInUIThread(false, new SafeRunnable() {
      @Override
      protected void runImpl() throws Throwable {
        Logger.getLogger().debug("OIDC check completed - UI thread is available."); //$NON-NLS-1$
        updateServiceReady();
      }
    });
  }

  /**
   * When OIDC is enabled, starts the first refresh with both dialogs allowed and ideStart true.
   * Any exception is logged so that startup carries on.
   */
  private synchronized void updateServiceReady() {
    this._serviceReady = true;
    if (isEnabled()) {
      try {
        Logger.getLogger().debug("OIDC enabled - trying to obtain access token after IDE started."); //$NON-NLS-1$
        runRefreshInUIThread(null, true, true, true);
      }
      catch (Exception e) {
        Logger.getLogger().error(e);
      }
    }
  }

  /**
   * Gets the browser first, then waits about 3 seconds in 30 steps of 100 ms before showing the
   * page. Example: a cancel after 1.2 s is seen on the twelfth check, and the method returns
   * without opening the page. An interrupt ends the wait early and is logged; the page still opens
   * unless the monitor is cancelled.
   */
  protected void runBrowser(String browserUrl, IProgressMonitor monitor) {
    final IBrowser browser = UUIApplication.get().getBrowser(true);
    try {
      for (int i = 0; i < 30; i++) {
        Thread.sleep(100);

        if (monitor.isCanceled()) {
          return;
        }
      }
    }
    catch (InterruptedException e) {
      Logger.getLogger().warn(e);
    }

    if (!monitor.isCanceled()) {
      browser.showPage(browserUrl);
    }
  }

  /**
   * Builds temporary token data from the given settings and runs the flow with the result dialog
   * but no preference question. It returns that data with the response attached when one arrived.
   * After a bind failure it returns the data without a response.
   */
  @Override
  public IOidcAccessData testRequestToken(String issuerUrl, String clientId, String clientSecret, List<String> scopes, String callbackHost, int callbackPort, int callbackTimeoutInSec) throws OidcException {
    AccessTokenData tempData = new AccessTokenData(parseAuthorizationData(issuerUrl, clientId, clientSecret, scopes),
                                                   new CallbackServerData(callbackHost, callbackPort, callbackTimeoutInSec));
    AccessTokenResponse response = prepareBrowserAndRun(tempData, true, false);
    if (response != null) {
      tempData.setAccessTokenResponse(response);
    }
    return tempData;
  }

  @Override
  public void updateTokenAndCall(boolean sync, final Runnable callback, final boolean showResultDialog, final boolean showFailureDialog) {
    // Passes ideStart false, unlike the startup refresh.
    runRefreshInUIThread(callback, showResultDialog, showFailureDialog, false);
  }

  /**
   * Runs the refresh synchronously on the UI thread and logs OIDC exceptions, cancellation only at
   * info level. The callback runs after a success, an OidcException or no work. Other throwables
   * are not caught here, so they skip the callback.
   */
  private void runRefreshInUIThread(final Runnable callback, final boolean showResultDialog, final boolean showFailureDialog, final boolean ideStart) {
    final SafeRunnable func = new SafeRunnable() {
      @Override
      public void runImpl() throws Throwable {
        try {
          doRefreshViaBrowser(showResultDialog, showFailureDialog, ideStart);
        } catch (OidcCancelledAuthException e) {
          Logger.getLogger().info("OIDC authorization cancelled by user."); //$NON-NLS-1$
        } catch (OidcException e) {
          Logger.getLogger().warn(e);
        }
        if (callback != null) {
          Logger.getLogger().debug("Running OIDC post-refresh callback: " + callback.getClass().getName()); //$NON-NLS-1$
          callback.run();
        }
      }
    };

    UUIApplication.get().runInUIThread(true, func);
  }
  
  private void doRefreshViaBrowser(boolean showResultDialog, boolean showFailureDialog, boolean ideStart) throws OidcException {
    // Does nothing while OIDC is disabled, but a callback still runs afterwards.
    if (!isEnabled()) {
      return;
    }

    final AccessTokenData accessTokenData = getUpToDateAccessTokenData();
    boolean runEvents = false;

    // Checking and storing the token happen under the data's own lock; events are only recorded
    // here and fired once the lock is released.
    synchronized(accessTokenData.getLock()) {
      Pair<String,Boolean> tokenAndSourceFlag = getAvailableAccessToken(accessTokenData);

      // A null token means none is usable, so the browser flow must run. When a token is
      // available, events fire only if the second flag is true.
      if (tokenAndSourceFlag.getFirst() == null) {
        Logger.getLogger().debug("New OIDC access token needs to be obtained, about to run browser."); //$NON-NLS-1$
        AccessTokenResponse tokenResponse = prepareBrowserAndRun(accessTokenData, showResultDialog, showFailureDialog);
        // A null response or one equal to the stored response changes nothing and fires no event.
        if (tokenResponse != null && !UObject.equals(accessTokenData.getAccessTokenResponse(), tokenResponse)) {
          accessTokenData.setAccessTokenResponse(tokenResponse);
          updateRefresher(accessTokenData);
          runEvents = true;
        }
      } else if (tokenAndSourceFlag.getSecond()) {
        runEvents = true;
      }
    }

    if (runEvents) {
      fireAccessTokenAvailable(ideStart);
    }
  }

  /**
   * BindException, a subclass of IOException, is caught first: it is logged, optionally reported,
   * and gives null instead of an exception. Any other IOException is wrapped in an OidcException.
   * cancellBrowser runs in every case, success included.
   */
  private AccessTokenResponse prepareBrowserAndRun(AccessTokenData accessTokenData, boolean showResultDialog, boolean showFailureDialog) throws OidcException {
    try {
      accessTokenData.prepareBrowserTask();
      return runBrowserAndWaitForTokenResponse(accessTokenData, showResultDialog, showFailureDialog);
    } catch (BindException ex) {
      Logger.getLogger().warn(ex);
      if (showResultDialog) {
        showFailedDialog(createDialogWithResult(Messages.UNABLE_TO_START_CONNECTING, false));
      }
    } catch (IOException e) {
      throw new OidcException(e);
    } finally {
      accessTokenData.cancellBrowser();
    }
    return null;
  }

  @Override
  public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
    return OidcServiceDiagnostics.getDiagnosticInfo(context);
  }

  @Override
  public Properties getServiceSettings(IParasoftServiceContext context) {
    return OidcServiceDiagnostics.getServiceSettings(context);
  }

}
