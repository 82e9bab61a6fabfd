/*
 * Tests whether a license network server at a given URL answers with a supported version, and
 * shows the outcome in a connection-checker dialog. doTest opens the dialog with a runnable that
 * starts LicenseCheckerRunnableWithProgress asynchronously. The runnable then polls every 100 ms
 * until the check completes or the monitor is cancelled. That helper delegates to
 * LicenseCheckerRunnable. The checker writes the URL, user and password into the preferences of a
 * cloned UI service context, asks the server for its version and compares it with the configured
 * minimum. It then disposes the clone and reports a telemetry event. The outcome travels back as a
 * boolean plus a message that the dialog displays.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.ClonedUIServiceContext;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.preferences.dialogs.ConnectionCheckerDialog;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.lic.client.LicenseUtils;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class LicenseServerTester {

  /**
   * Kept unchanged and handed to a new LicenseCheckerRunnable on every test run; the one-argument
   * constructor sets user and password to empty strings.
   */
  private final String _url;
  private final String _user;
  private final String _password;

  public LicenseServerTester(String url) {
    this(url, "", "");
  }

  public LicenseServerTester(String url, String user, String password) {
    _url = url;
    _user = user;
    _password = password;
  }

  /**
   * Each call builds a new dialog, runnable and checker, so no result carries over from one test
   * to the next.
   */
  public void doTest() {
    ConnectionCheckerDialog dialog = new ConnectionCheckerDialog(Messages.ADVANCED_TEST_DIALOG_TITLE, Messages.ADVANCED_TEST_DIALOG_MESSAGE);
    dialog.open(getRunnable(dialog));
  }

  private IRunnableWithProgress getRunnable(final ConnectionCheckerDialog dialog) {
    return new IRunnableWithProgress() {
      @Override
      public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // Silent mode makes the helper start the monitor task without a task name.
        final LicenseCheckerRunnableWithProgress tester = new LicenseCheckerRunnableWithProgress(true);
        ICallable callable = new ICallable() {
          @Override
          public Object call() throws Exception {
            return tester.doTest(monitor);
          }
        };
        // The asynchronous call runs the check off this thread, so the loop below can keep
        // watching the monitor for cancellation.
        AsyncCallHandler handler = new AsyncCallHandler(callable, AsyncParams.ASYNCH);
        AsyncBoolResult result = new AsyncBoolResult(handler.invoke());
        // Waits in 100 ms steps; once the monitor is cancelled the wait ends, and the dialog label
        // is left untouched unless the check had already completed.
        while (!monitor.isCanceled() && !result.isCompleted()) {
          result.waitForCompletion(100);
        }
        if (result.isCompleted()) {
          String sResult = UString.getNotNull(tester.getResultMessage());
          dialog.setCompletedLabel(sResult);
        }
      }
    };
  }

  /**
   * Helper class that tests license network server connectivity.
   */
  private class LicenseCheckerRunnableWithProgress implements IRunnableWithProgress {

    /**
     * Written by run on the thread that performs the check, and read afterwards through doTest's
     * return value and getResultMessage.
     */
    private final boolean _bSilentMode;
    private boolean _bConnected = false;
    private String _sResultMessage = null;

    public LicenseCheckerRunnableWithProgress(boolean bSilentMode) {
      _bSilentMode = bSilentMode;
    }

    /**
     * On success the stored message is the OK text, otherwise the checker's fail reason; endTask
     * sits in finally so the monitor is closed even when checkConnection throws.
     */
    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      try {
        if (_bSilentMode) {
          monitor.startTask();
        } else {
          monitor.startTask(Messages.ADVANCED_TEST_CONNECTION_TESTING);
        }
        final LicenseCheckerRunnable licenseChecker = new LicenseCheckerRunnable(_url, _user, _password);
        _bConnected = licenseChecker.checkConnection();
        if (_bConnected) {
          _sResultMessage = Messages.ADVANCED_TEST_CONNECTION_OK;
        } else {
          _sResultMessage = licenseChecker.getFailReason();
        }
      } finally {
        monitor.endTask();
      }
    }

    /**
     * Runs the check on the caller's thread; the two checked exceptions are logged and the
     * connection flag is returned as it stands, which is still false if run stopped before setting
     * it.
     */
    public boolean doTest(IProgressMonitor monitor) {
      try {
        run(monitor);
      } catch (InvocationTargetException e) {
        Logger.getLogger().warn(e);
      } catch (InterruptedException e) {
        Logger.getLogger().warn(e);
      }

      return _bConnected;
    }

    /**
     * Falls back to the generic failure text when run stored no message, for example when
     * checkConnection threw before returning.
     */
    public String getResultMessage() {
      if (_sResultMessage == null) {
        return Messages.ADVANCED_TEST_CONNECTION_FAILED;
      } else {
        return _sResultMessage;
      }
    }
  }

  /**
   * Results are kept in fields, so a caller reads getFailReason after checkConnection returns; run
   * wraps checkConnection so it can serve as a plain Runnable.
   */
  public static class LicenseCheckerRunnable implements Runnable {

    /**
     * Set by checkSettings or checkConnection on each failing path and never cleared on success,
     * so it is meaningful only after a false result.
     */
    private String _sFailReason = null;
    private boolean _bConnectionOK = false;
    private final String _sUrl;
    private final String _user;
    private final String _password;

    /**
     * Simple test constructor.
     * 
     * @param sUrl network server test url
     */
    public LicenseCheckerRunnable(String sUrl) {
      this(sUrl, "", "");
    }

    /**
     * Parametrized constructor.
     * 
     * @param sUrl network server test url
     * @param user network server user
     * @param password network server password
     */
    public LicenseCheckerRunnable(String sUrl, String user, String password) {
      // Variables in the URL are resolved once, at construction, and the resolved text is used for
      // both validation and the preferences.
      _sUrl = resolveVariables(sUrl);
      _user = user;
      _password = password;
    }

    /**
     * Works on a clone so the test values stay out of the live preferences. The caller must
     * dispose the clone, as checkConnection does in its finally block. The specified-server flag
     * is forced on and authentication is forced off, whatever the current settings are.
     */
    protected ClonedUIServiceContext getClonedUIServiceContextWithNewlySetValues() {
      final ClonedUIServiceContext context = new ClonedUIServiceContext(UIServiceContext.get());
      final Properties preferences = context.getPreferences();
      preferences.setProperty("license.network.use.specified.server", "true");
      preferences.setProperty("license.network.auth.enabled", "false");
      preferences.setProperty("license.network.url", _sUrl);
      preferences.setProperty("license.network.user", _user);
      preferences.setProperty("license.network.password", _password);
      return context;
    }

    /**
     * Example: a server reporting version 3 against a minimum of 5 gives false and the
     * not-supported message formatted with 3. A server reporting 5 or more gives true. Telemetry
     * is sent on every path that returns normally, including invalid settings.
     */
    public boolean checkConnection() {
      if (checkSettings()) {
        final ClonedUIServiceContext context = getClonedUIServiceContextWithNewlySetValues();
        try {
          final ILicenseNetworkAdvancedPreferences preferences = PreferencesServiceUtil.getPreferences(ILicenseNetworkAdvancedPreferences.class, context);
          // A failed version lookup (no answer or an unreadable version) is reported as a failed
          // connection; other exceptions propagate out of this method.
          final int version = LicenseUtils.checkServerVersion(preferences, context);
          if (version < preferences.getMultiCheckingMinimumVersion()) {
            _bConnectionOK = false;
            _sFailReason = NLS.getFormatted(Messages.ADVANCED_TEST_CONNECTION_NOT_SUPPORTED_VERSION, new Object[] {version});
          } else {
            _bConnectionOK = true;
          }
        } catch (NumberFormatException | ParasoftException nfe) {
          _bConnectionOK = false;
          _sFailReason = Messages.ADVANCED_TEST_CONNECTION_FAILED;
        } finally {
          Logger.getLogger().debug("Disposing the temporary, cloned context needed for license connection test: " + context);
          ServiceUtil.dispose(context);
        }
      } else {
        // checkSettings has already stored the fail reason, and no context is created on this
        // path.
        _bConnectionOK = false;
      }
      reportLicenseConnectionTestDataTelemetryEvent();
      return _bConnectionOK;
    }

    public String getFailReason() {
      return _sFailReason;
    }

    /**
     * An empty URL and a malformed one both fail here with the empty-URL message, because
     * getServerURL returns null for each.
     */
    protected boolean checkSettings() {
      if (getServerURL() == null) {
        _sFailReason = Messages.ADVANCED_TEST_CONNECTION_EMPTY_URL;
        return false;
      }
      return true;
    }

    @Override
    public void run() {
      // Throwable is caught so nothing escapes the thread running this; the outcome is visible
      // only through the fields.
      try {
        checkConnection();
      } catch (Throwable th) {
        Logger.getLogger().warn(th);
      }
    }

    /**
     * @return Created URL object. If response url is not valid, returned value is null.
     */
    private URL getServerURL() {
      // The URL built here serves only as a check; the preferences receive _sUrl without the
      // trailing slash added below.
      if (UString.isEmpty(_sUrl)) {
        return null;
      }

      String spec = _sUrl;
      if (!spec.endsWith("/")) {
        spec = spec + "/";
      }

      try {
        return new URL(spec);
      } catch (MalformedURLException e) {
        Logger.getLogger().error(e);
      }

      return null;
    }

    private static String resolveVariables(String sUrl) {
      // Falls back to the unresolved input when substitution yields null.
      String sResolvedVal = VariablesResolverUtil.getGlobalVariablesResolver().performSubstitution(sUrl);
      return sResolvedVal == null ? sUrl : sResolvedVal;
    }

    /**
     * Reports telemetry event containing license connection test data.
     */
    private void reportLicenseConnectionTestDataTelemetryEvent() {
      // A successful test sends the event with no properties; a failed one adds the failed flag,
      // always true there, and the reason when it is non-empty.
      final TelemetryEvent event = new TelemetryEvent("xtest.license.connection.test.data");
      if (!_bConnectionOK) {
        event.addProperty("xtest.connection.test.is.failed", !_bConnectionOK);
        if (UString.isNonEmpty(_sFailReason)) {
          event.addProperty("xtest.connection.test.fail.reason", _sFailReason);
        }
      }
      // Reported against the live UI context rather than the clone, which has been disposed by
      // now.
      UTelemetry.reportEvent(event, UIServiceContext.get());
    }
  }
}
