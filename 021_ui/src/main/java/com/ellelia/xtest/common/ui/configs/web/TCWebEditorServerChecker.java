/*
 * Checks in the background whether the web editor server answers, under a progress monitor, and
 * reports the outcome to a connection-checker dialog. run wraps the inner checker's doCheck in an
 * ICallable and starts it through AsyncCallHandler with ASYNCH params. It then waits on the result
 * until it completes or the monitor is cancelled. The inner checker probes
 * ITCWebEditorService.isServerAlive repeatedly for up to 20 seconds and keeps a connected flag and
 * a result message in its fields. The outer run reads that message after completion. On success
 * the subclass hook onComplete runs and then the dialog closes; on failure the message is shown in
 * the dialog.
 */
package com.ellelia.xtest.common.ui.configs.web;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.preferences.dialogs.ConnectionCheckerDialog;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.lang.reflect.InvocationTargetException;

public abstract class TCWebEditorServerChecker implements IRunnableWithProgress {
  private final ConnectionCheckerDialog _dialog;

  public TCWebEditorServerChecker(final ConnectionCheckerDialog dialog) {
    super();
    _dialog = dialog;
  }

  public void run(final IProgressMonitor monitor) throws InvocationTargetException,
                                                 InterruptedException {

    // A new checker is made on each run, so its connected flag starts at false and its message at
    // null every time.
    final TCEStandaloneCheckerRunnableWithProgress tceServerStatusChecker = new TCEStandaloneCheckerRunnableWithProgress();

    final ICallable callable = new ICallable() {

      public Object call() throws Exception {
        return tceServerStatusChecker.doCheck(monitor);
      }

    };
    AsyncCallHandler handler = new AsyncCallHandler(callable, AsyncParams.ASYNCH);

    AsyncBoolResult result = new AsyncBoolResult(handler.invoke());

    // Cancellation also ends this loop. If the monitor is cancelled before the call completes,
    // neither branch below runs and the dialog is left as it is; this method does not cancel the
    // pending call.
    while (!monitor.isCanceled() && !result.isCompleted()) {
      result.waitForCompletion(10);
    }

    if (result.isCompleted()) {
      // The boolean comes from doCheck, that is, the connected flag after all probes.
      if (result.booleanValue()) {
        onComplete();
        _dialog.close();
      } else {
        // The message is still null when the service lookup failed and run returned early, so it
        // is made non-null before it reaches the label.
        String sResult = UString.getNotNull(tceServerStatusChecker.getResultMessage());

        _dialog.setCompletedLabel(sResult);
      }
    }
  }

  /**
   * Called only after a successful check, and before the dialog is closed.
   */
  protected abstract void onComplete();

  private class TCEStandaloneCheckerRunnableWithProgress implements IRunnableWithProgress {

    /**
     * The finally block pairs endTask with startTask, even on the early return when no service is
     * found.
     */
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      try {
        monitor.startTask();

        final ITCWebEditorService tcWebEditorService;
        // With no registered service, the flag stays false and the message stays null.
        if (null == (tcWebEditorService = ServiceUtil.getService(ITCWebEditorService.class))) {
          Logger.getLogger().warn(ITCWebEditorService.class.getName() + " service cannot be found.");
          return;
        }

        // connect with delay up to 20 seconds
        long startTime = System.currentTimeMillis();
        _bConnected = tcWebEditorService.isServerAlive();
        while (!_bConnected) {

          // Probes come about every 100 ms, so there are at most about 200 retries after the first
          // probe; the time spent in isServerAlive also counts against the 20000 ms.
          if (System.currentTimeMillis() - startTime < 20000L) {
            try {
              Thread.sleep(100);
              _bConnected = tcWebEditorService.isServerAlive();
            } catch (InterruptedException ie) {
              // An interrupt ends the waiting early; the flag keeps the result of the last probe.
              Logger.getLogger().error("Something went wrong while waiting for the server", ie);
              break;
            }
          } else {
            break;
          }
        }

        if (_bConnected) {
          _sResultMessage = Messages.TCWebEditorServerChecker_SuccessfullyConnectedToTCEditorTheTCShouldNowBeOpeningInYourBrowser;
        } else {
          _sResultMessage = Messages.TCWebEditorServerChecker_ThereWasAProblemWhileConnectingToTC;
        }

      } finally {
        monitor.endTask();
      }
    }

    /**
     * Runs on the async worker. Exceptions from run are logged rather than thrown, so the caller
     * always gets a boolean.
     */
    public boolean doCheck(IProgressMonitor monitor) {
      try {
        run(monitor);
      } catch (InvocationTargetException e) {
        Logger.getLogger().warn(e);
      } catch (InterruptedException e) {
        Logger.getLogger().warn(e);
      }

      return _bConnected;
    }

    public String getResultMessage() {
      return _sResultMessage;
    }

    /**
     * Written by run on the worker thread and read by the outer run after the async result has
     * completed.
     */
    private boolean _bConnected = false;
    private String  _sResultMessage = null;
  }
}
