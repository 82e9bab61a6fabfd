package com.ellelia.xtest.common.ui.dtp;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.DtpServiceRegistry;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.application.ClonedUIServiceContext;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.preferences.dialogs.ConnectionCheckerDialog;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Tests the connection to a report server with settings the user has not saved yet: the services
 * of the server are read through a copy of the user interface context that holds the settings.
 * Progress and result are shown in a {@link ConnectionCheckerDialog}.
 */
public class DtpConnectionTester {

  private final String _sServer;

  private final String _sPort;

  private final String _sContextPath;

  private final String _sUrl;

  private final String _sUser;

  private final String _sPassword;

  private final boolean _bAuthentication;

  private String _sResultMessage = null;

  /**
   * A server given by its URL.
   * @param bAuthentication <code>true</code> to log in with the user and password
   */
  public DtpConnectionTester( String sUrl, String sUser, String sPassword, boolean bAuthentication ) {
    _sUrl = sUrl;
    _sServer = null;
    _sPort = null;
    _sContextPath = null;
    _sUser = sUser;
    _sPassword = sPassword;
    _bAuthentication = bAuthentication;
  }

  /**
   * A server given by its host and port, logging in with the user and password; the saved
   * context path is kept.
   */
  public DtpConnectionTester( String sServer, String sPort, String sUser, String sPassword ) {
    this( sServer, sPort, null, sUser, sPassword );
  }

  /**
   * A server given by its host, port and context path, logging in with the user and password.
   * @param sContextPath <code>null</code> to keep the saved context path
   */
  public DtpConnectionTester( String sServer, String sPort, String sContextPath, String sUser, String sPassword ) {
    _sUrl = null;
    _sServer = sServer;
    _sPort = sPort;
    _sContextPath = sContextPath;
    _sUser = sUser;
    _sPassword = sPassword;
    _bAuthentication = true;
  }

  /**
   * Opens the progress dialog and tests the connection in the background.
   */
  public void doTest() {
    final ConnectionCheckerDialog dialog = new ConnectionCheckerDialog( Messages.CONNECTION_TEST_TITLE,
                                                                        Messages.CONNECTION_TEST_MESSAGE );
    dialog.open( new IRunnableWithProgress() {
      @Override
      public void run( IProgressMonitor monitor ) {
        monitor.startTask();
        try {
          testConnection();
        } finally {
          monitor.endTask();
        }
        dialog.setCompletedLabel( _sResultMessage );
      }
    } );
  }

  /**
   * Reads the services of the server.
   * @return <code>true</code> if the server answered; {@link #getResultMessage()} tells the result
   */
  public boolean testConnection() {
    ClonedUIServiceContext context = new ClonedUIServiceContext( UIServiceContext.get() );
    try {
      setServerPreferences( context.getPreferences() );
      String[] asServices = new DtpServiceRegistry( context ).getServicesIds();
      if( asServices.length == 0 ) {
        _sResultMessage = NLS.getFormatted( Messages.CONNECTION_FAILED, Messages.NO_SERVICES );
        return false;
      }
      _sResultMessage = Messages.CONNECTION_OK;
      return true;
    } catch( DtpException | MalformedURLException e ) {
      Logger.getLogger().warn( e );
      _sResultMessage = NLS.getFormatted( Messages.CONNECTION_FAILED, e.getMessage() );
      return false;
    } finally {
      ServiceUtil.dispose( context );
    }
  }

  public String getResultMessage() {
    return _sResultMessage;
  }

  private void setServerPreferences( Properties preferences ) throws MalformedURLException {
    if( _sUrl != null ) {
      URL url = new URL( _sUrl.trim() );
      int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
      preferences.setProperty( "dtp.url", _sUrl.trim() ); //$NON-NLS-1$
      preferences.setProperty( "dtp.server", url.getHost() ); //$NON-NLS-1$
      preferences.setProperty( "dtp.port", Integer.toString( port ) ); //$NON-NLS-1$
      preferences.setProperty( "dtp.context.path", url.getPath() ); //$NON-NLS-1$
    } else {
      preferences.remove( "dtp.url" ); //$NON-NLS-1$
      preferences.setProperty( "dtp.server", _sServer.trim() ); //$NON-NLS-1$
      preferences.setProperty( "dtp.port", _sPort.trim() ); //$NON-NLS-1$
      if( _sContextPath != null ) {
        preferences.setProperty( "dtp.context.path", _sContextPath ); //$NON-NLS-1$
      }
    }
    preferences.setProperty( "dtp.user", _bAuthentication ? _sUser : "" ); //$NON-NLS-1$ //$NON-NLS-2$
    preferences.setProperty( "dtp.password", _bAuthentication ? _sPassword : "" ); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
