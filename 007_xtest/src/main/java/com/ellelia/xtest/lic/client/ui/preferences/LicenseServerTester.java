/*
 * Tests whether a license server at a given host and port answers with a usable version, and shows
 * the outcome in a connection-checker dialog. doTest opens the dialog with a runnable that hands
 * the check to an AsyncCallHandler and polls until it finishes or the user cancels. The check
 * itself goes through LicenseCheckerRunnableWithProgress, which wraps LicenseCheckerRunnable. That
 * class first validates the host and port, then builds a cloned preference context pointing at the
 * server, and asks the license validator for the server version. The result message comes from
 * whichever step stopped the check, or a success text.
 */
package com.ellelia.xtest.lic.client.ui.preferences;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.ClonedUIServiceContext;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.preferences.dialogs.ConnectionCheckerDialog;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.lic.client.internal.LicenseConfiguration;
import com.ellelia.xtest.lic.client.internal.LicenseServerDescriptor;
import com.ellelia.xtest.lic.client.internal.LicenseValidator;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class LicenseServerTester {
  /**
   * Raw host and port text as entered; variable substitution and number parsing happen later,
   * inside LicenseCheckerRunnable.
   */
  private final String _host;
  private final String _port;

  public LicenseServerTester( final String sHost, final String sPort ) {
    _host = sHost;
    _port = sPort;
  }

  public void doTest() {
    final ConnectionCheckerDialog dialog = new ConnectionCheckerDialog(Messages.ADVANCED_TEST_DIALOG_TITLE,
                                                                       Messages.ADVANCED_TEST_DIALOG_MESSAGE);
    dialog.open( getRunnable( dialog ) );
  }

  private IRunnableWithProgress getRunnable( final ConnectionCheckerDialog dialog_ ) {
    return new IRunnableWithProgress() {
      @Override
      public void run( final IProgressMonitor monitor ) throws InvocationTargetException,
                                                        InterruptedException {
        // Silent mode is set, so the monitor task starts without the "testing" label.
        final LicenseCheckerRunnableWithProgress tester = new LicenseCheckerRunnableWithProgress( true );
        ICallable callable = new ICallable() {
          @Override
          public Object call() throws Exception {
            return tester.doTest( monitor );
          }
        };
        final AsyncCallHandler handler;
        handler = new AsyncCallHandler( callable, AsyncParams.ASYNCH );
        final AsyncBoolResult result = new AsyncBoolResult( handler.invoke() );

        // Waits in 100 ms slices so a cancel from the monitor is noticed within about that long,
        // instead of blocking until the server replies.
        while( !monitor.isCanceled() && !result.isCompleted() ) { // avoid busy waiting
          result.waitForCompletion( 100 );
        }

        // After a cancel with the call still running, the dialog label is left unchanged.
        if( result.isCompleted() ) { // test completed
          // getResultMessage never returns null, and getNotNull also guards the label setter
          // against a null message.
          final String sResult = UString.getNotNull( tester.getResultMessage() );
          dialog_.setCompletedLabel( sResult );
        }
      }
    };
  }

  public static class LicenseCheckerRunnable implements Runnable {

    private String _sFailReason = null;
    private boolean _bConnectionOK = false;
    private final String _sServerName;
    private final int _portNumber;

    public LicenseCheckerRunnable( final String sServer, final String sPortNumber ) {

      // Both values are resolved once at construction, so later changes to global variables do not
      // affect this instance.
      _sServerName = getServerName( sServer );
      _portNumber = getPortNumber( sPortNumber );
    }

    /**
     * Works on a clone of the current UI context, so pointing the network-license preferences at
     * the tested server does not touch the user's real settings. Authentication is switched off
     * and the user and password are blanked.
     */
    protected ClonedUIServiceContext getClonedUIServiceContextWithNewlySetValues() {
      ClonedUIServiceContext context = new ClonedUIServiceContext( UIServiceContext.get() );
      Properties preferences = context.getPreferences();
      preferences.setProperty( "license.network.enabled", "true" );
      preferences.setProperty( "license.network.auth.enabled", "false" );
      preferences.setProperty( "license.network.host", _sServerName );
      preferences.setProperty( "license.network.port", Integer.toString( _portNumber ) );
      preferences.setProperty( "license.network.user", "" );
      preferences.setProperty( "license.network.password", "" );
      return context;
    }

    public boolean checkConnection() {
      if( checkSettings() ) {
        ClonedUIServiceContext context = getClonedUIServiceContextWithNewlySetValues();
        ILicenseNetworkAdvancedPreferences preferences =
          (ILicenseNetworkAdvancedPreferences)PreferencesServiceUtil.getPreferences( ILicenseNetworkAdvancedPreferences.class,
                                                                                     context );
        LicenseServerDescriptor licserverDescriptor = LicenseServerDescriptor.createForNetworkAdvanced( preferences );

        final LicenseValidator validator = LicenseConfiguration.getValidator();

        try {
          // Integer.parseInt throws NumberFormatException on a null or non-numeric reply, and the
          // catch below turns that into the generic failure message.
          int version = Integer.parseInt( validator.getServerVersion( licserverDescriptor ) );
          // A parsed version of 0 or less counts as unsupported, and that version is formatted
          // into the message. For example, 0 fails and 1 passes.
          if( version < 1 ) {
            _bConnectionOK = false;
            _sFailReason = NLS.getFormatted( Messages.ADVANCED_TEST_CONNECTION_NOT_SUPPORTED_VERSION,
                                             new Object[] { version } );
          }
          else {
            _bConnectionOK = true;
          }
        }
        catch( NumberFormatException e ) {
          _bConnectionOK = false;
          _sFailReason = Messages.ADVANCED_TEST_CONNECTION_FAILED;
        }
      }
      else {
        // checkSettings has already stored the specific reason (empty host or bad port), so only
        // the flag is reset here.
        _bConnectionOK = false;
      }
      return _bConnectionOK;
    }

    public String getFailReason() {
      return _sFailReason;
    }

    protected boolean checkSettings() {
      /* test hostname and portnumber info */
      if( UString.isEmpty( _sServerName ) ) {
        _sFailReason = Messages.ADVANCED_TEST_CONNECTION_EMPTY_HOST;
        return false;
      }

      // An unparseable port arrives here as -1 from getPortNumber. For example, "abc" becomes -1
      // and is rejected, "70000" is above 65535 and rejected, and "8080" passes.
      if( _portNumber <= 0 || _portNumber > _MAX_PORT ) {
        _sFailReason = Messages.ADVANCED_TEST_CONNECTION_INVALID_PORT;
        return false;
      }

      return true;
    }

    @Override
    public void run() {
      // Throwable is caught so that a failing check is only logged and never propagates out of
      // run.
      try {
        checkConnection();
      }
      catch( Throwable th ) {
        Logger.getLogger().warn( th );
      }
    }

    private static String getServerName( final String sServer ) {
      final String sServerVal = VariablesResolverUtil.getGlobalVariablesResolver()
                                              .performSubstitution( sServer );
      // If substitution yields null, the unresolved input is used as the host name.
      return sServerVal == null ? sServer : sServerVal;
    }

    private static int getPortNumber( final String sPort ) {
      try {
        return Integer.parseInt( sPort );
      }
      catch( NumberFormatException ex ) {
        Logger.getLogger().debug( ex );
        // -1 acts as an "invalid" marker that checkSettings rejects as an out-of-range port.
        return -1;
      }
    }
  }

  private class LicenseCheckerRunnableWithProgress implements IRunnableWithProgress {

    private final boolean _bSilentMode;
    private boolean _bConnected = false;
    private String _sResultMessage = null;

    /**
     * Creates a new instance of LicenseCheckerRunnableWithProgress.
     */
    public LicenseCheckerRunnableWithProgress( final boolean bSilentMode ) {
      _bSilentMode = bSilentMode;
    }

    @Override
    public void run( final IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {
      try {
        if( _bSilentMode ) {
          monitor.startTask();
        }
        else {
          monitor.startTask( Messages.ADVANCED_TEST_CONNECTION_TESTING );
        }
        final LicenseCheckerRunnable licenseChecker = new LicenseCheckerRunnable( _host, _port );
        // A new checker is built per run, so host and port are re-resolved each time the test is
        // triggered.
        _bConnected = licenseChecker.checkConnection();
        if( _bConnected ) {
          _sResultMessage = Messages.ADVANCED_TEST_CONNECTION_OK;
        }
        else {
          _sResultMessage = licenseChecker.getFailReason();
        }
      }
      finally {
        monitor.endTask();
      }
    }

    /**
     * Checked exceptions from run are logged and swallowed, and the connection flag as last set is
     * returned. Unchecked exceptions still propagate to the caller.
     */
    public boolean doTest( final IProgressMonitor monitor ) {
      try {
        run( monitor );
      }
      catch( InvocationTargetException e ) {
        Logger.getLogger().warn( e );
      }
      catch( InterruptedException e ) {
        Logger.getLogger().warn( e );
      }
      return _bConnected;
    }

    public String getResultMessage() {
      // A null message means run did not reach the point of recording a result, so the generic
      // failure text is shown instead.
      if( _sResultMessage == null ) {
        return Messages.ADVANCED_TEST_CONNECTION_FAILED;
      }
      return _sResultMessage;
    }
  }

  /**
   * Highest valid TCP/UDP port number, used as the inclusive upper bound in checkSettings.
   */
  private static final int _MAX_PORT = 65535;

}
