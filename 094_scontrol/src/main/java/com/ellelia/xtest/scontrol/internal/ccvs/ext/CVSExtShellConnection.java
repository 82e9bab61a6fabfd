/*
 * Runs an external shell command as a child process and uses its output and input as the CVS
 * client's connection streams. The constructor builds the command line once, by filling
 * placeholders in the configured shell parameters, and reads the native environment. open() starts
 * the process and wraps its streams, isOpen() checks whether it is still running, and close()
 * destroys it. verify() opens the process, runs the protocol check on one thread while a second
 * thread polls the process, and turns any failure or early exit into an AuthenticationException.
 */
package com.ellelia.xtest.scontrol.internal.ccvs.ext;

import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.process.CommandLineUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ccvs.CVSRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.ccvs.CVSRepositoryProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

import org.netbeans.lib.cvsclient.command.CommandAbortedException;
import org.netbeans.lib.cvsclient.connection.AbstractConnection;
import org.netbeans.lib.cvsclient.connection.AuthenticationException;
import org.netbeans.lib.cvsclient.connection.ConnectionModifier;
import org.netbeans.lib.cvsclient.util.LoggedDataInputStream;
import org.netbeans.lib.cvsclient.util.LoggedDataOutputStream;

/**
 * A shell connection based on the {@link AbstractConnection} class.
 */
public class CVSExtShellConnection extends AbstractConnection {

  /**
   * The open shell process; initially <code>null</code>.
   */
  private Process     _process        = null;

  /**
   * Passed to exec as the child's environment; if the native lookup fails it stays an empty array
   * rather than null.
   */
  private String[]    _asNativeEnv    = new String[0];

  /**
   * Built once here and reused by every open() call and every error message.
   */
  private final String _sCommandLine;

  /**
   * Creates a connection that runs the configured external shell command
   * to talk to a CVS server.
   * 
   * @param cvsProperties The CVS connection properties to use for this
   *          connection.
   * @param credentials The CVS credentials used to expand the shell parameters.
   */
  public CVSExtShellConnection( CVSRepositoryProperties cvsProperties,
                                     CVSRepositoryCredentials credentials ) {
    CVSExtProperties cvsExtProps = cvsProperties.getCVSExtProperties();

    // Example: shell "cmd", parameters "-l {user} {host}", server "cvs", user "bob", host "h"
    // gives the array ["cmd", "-l", "bob", "h", "cvs server"].
    String[] asCommandParameters = CommandLineUtil
        .splitCommandLine( getExpandCommandLineParams( cvsExtProps.getExtShellParams(),
                                                       cvsProperties,
                                                       credentials ),
                           true );

    // A null split result is treated as no parameters, so the array sizing below still works.
    if( asCommandParameters == null ) {
      asCommandParameters = UString.EMPTY;
    }
    // Two extra slots: the shell goes at index 0, the parameters are copied from index 1, and the
    // server call goes last.
    String[] asCommand = new String[asCommandParameters.length + 2];
    System.arraycopy( asCommandParameters, 0, asCommand, 1, asCommandParameters.length);
    asCommand[0] = cvsExtProps.getExtShell();
    // The server name and " server" are one element, so they are prepared together as one
    // argument.
    asCommand[asCommand.length - 1] = cvsExtProps.getExtServer() + " server" ;

    // The array is flattened to a single string because open() uses the exec overload that takes a
    // command string.
    _sCommandLine = CommandLineUtil.createCommandLineString( CommandLineUtil.prepareCmdLine(asCommand) );
    try {
      // Failing to read the environment is only logged, so the connection can still be
      // constructed.
      _asNativeEnv = NativeEnvironment.getEnvironment();
    } catch( NativeCodeException nce ) {
      Logger.getLogger().warn( nce );
    }
  }

  /**
   * {@inheritDoc}
   */
  public void open() throws AuthenticationException, CommandAbortedException {
    try {
      // Each call starts a new process and replaces the _process reference.
      _process = Runtime.getRuntime().exec( _sCommandLine, _asNativeEnv);
      // The CVS client reads server responses from the process's standard output and writes its
      // requests to standard input.
      this.setInputStream( new LoggedDataInputStream(
          new ShellInputStream( _process.getInputStream() ) ) );
      this.setOutputStream( new LoggedDataOutputStream( _process.getOutputStream() ) );
    } catch( IOException e ) {
      // Start failures surface as AuthenticationException, so callers of open() handle one failure
      // type.
      throw new AuthenticationException( e, "Failed to execute: " + _sCommandLine ); //$NON-NLS-1$
    }
  }

  /**
   * Polls every 100 ms until told to finish or until the process exits; verify() joins this
   * thread, so its end marks the end of verification.
   */
  private final class ShellStateCheckThread extends Thread {
    private boolean _bFinish = false;

    public void setFinish() {
      _bFinish = true;
    }

    @Override
    public void run() {
      try {
        while (!_bFinish && isOpen() ) {
          try {
            sleep( 100 );
          } catch( InterruptedException ie ) {
            // An interrupt from VerifyProtocolThread ends the wait at once.
            return;
          }
        }
      } catch( Throwable t ) {
        Logger.getLogger().warn( "Thread terminated: " + t.getMessage() ); //$NON-NLS-1$
      } finally {
        _bFinish = true;
      }
    }
  }

  /**
   * Runs the inherited protocol check and keeps any throwable for verify() to read once the
   * polling thread has ended.
   */
  private final class VerifyProtocolThread extends Thread {
    private ShellStateCheckThread _shellStateCheckThread = null;
    private Throwable             _throwable             = null;

    public void setShellStateCheckThread(
        ShellStateCheckThread shellStateCheckThread) {
      _shellStateCheckThread = shellStateCheckThread;
    }

    @Override
    public void run() {
      try {
        CVSExtShellConnection.this.verifyProtocol();
      } catch( Throwable t ) {
        _throwable = t;
      } finally {
        // Stops the poller as soon as the check ends, so verify() does not wait for the process to
        // exit.
        if( _shellStateCheckThread.isAlive() ) {
          _shellStateCheckThread.setFinish();
          _shellStateCheckThread.interrupt();
        }
      }
    }
  }

  /**
   * Tests whether or not the shell command is valid at this time.
   * 
   * @throws AuthenticationException If the command is broken or invalid.
   */
  public void verify() throws AuthenticationException {

    boolean bError = false;
    Throwable causeThrowable = null;
    try {
      open();

      ShellStateCheckThread shellStateCheckThread = new ShellStateCheckThread();

      VerifyProtocolThread verifyProtocolThread = new VerifyProtocolThread();
      verifyProtocolThread.setShellStateCheckThread( shellStateCheckThread );

      // The poller starts first so that it is alive when the check finishes; otherwise setFinish
      // would be skipped and the join would wait for the process to exit.
      shellStateCheckThread.start();
      verifyProtocolThread.start();

      shellStateCheckThread.join();
      // If the process exited first, the check may still be blocked on the stream, so it is
      // interrupted.
      if( verifyProtocolThread.isAlive() ) {
        verifyProtocolThread.interrupt();
      }

      // A protocol error takes precedence; with no error, a process that is no longer running also
      // counts as failure, and one still running counts as success.
      if( verifyProtocolThread._throwable != null ) {
        causeThrowable = verifyProtocolThread._throwable;
        bError = true;
      } else if( !isOpen() ) {
        causeThrowable = new SourceControlException( "Process " + _sCommandLine + " terminated" );
        bError = true;
      }
    } catch( Exception e ) {
      bError = true;
      causeThrowable = e;
    } finally {
      // The process is destroyed in every outcome, including success, so verify() leaves no shell
      // running.
      if( isOpen() ) {
        _process.destroy();
      }
    }

    // Thrown only after the finally block, so the process is already gone.
    if( bError ) {
      throw new AuthenticationException( causeThrowable, "Failed to execute: " + _sCommandLine ); //$NON-NLS-1$
    }
  }

  /**
   * {@inheritDoc}
   */
  public void close() throws IOException {
    if( this.isOpen() ) {
      _process.destroy();
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @return If the shell process is running, <code>true</code>; otherwise,
   *         <code>false</code>.
   */
  public boolean isOpen() {
    if( _process == null ) {
      return false;
    }
    // exitValue() throws while the process is still running
    try {
      // exitValue() returns normally only once the process has ended.
      _process.exitValue();
    } catch( IllegalThreadStateException e ) {
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public int getPort() {
    // No network port is used; the data goes through the child's pipes.
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  public void modifyInputStream( final ConnectionModifier modifier )
      throws IOException {
    // Applies to the streams set by open(), so call this after open().
    modifier.modifyInputStream( getInputStream() );
  }

  /**
   * {@inheritDoc}
   */
  public void modifyOutputStream( final ConnectionModifier modifier )
      throws IOException {
    modifier.modifyOutputStream( getOutputStream() );
  }

  /**
   * Only the first occurrence of each placeholder is replaced. The ext placeholders are filled
   * when custom ext credentials are enabled, removed when they are not, and left untouched when
   * there are no ext credentials. quoteReplacement keeps "$" and "\" in values literal.
   */
  public static String getExpandCommandLineParams( String sCommand, CVSRepositoryProperties cvsProperties, CVSRepositoryCredentials credentials ) {
      if (credentials.getExtCredentials() != null) {
        CVSExtCredentials cvsSSHCredentials = credentials.getExtCredentials();
        if (cvsSSHCredentials.isUseCustomExtCredentials() ) {
          sCommand = sCommand.replaceFirst( "\\{extuser\\}", Matcher.quoteReplacement( cvsSSHCredentials.getUser() ) ) //$NON-NLS-1$
              .replaceFirst( "\\{extpassword\\}", Matcher.quoteReplacement( cvsSSHCredentials.getPassword() ) ) //$NON-NLS-1$
              .replaceFirst( "\\{keyfile\\}", Matcher.quoteReplacement( cvsSSHCredentials.getKeyFilename() ) ) //$NON-NLS-1$
              .replaceFirst( "\\{passphrase\\}", Matcher.quoteReplacement( cvsSSHCredentials.getPassPhrase() ) ); //$NON-NLS-1$
        } else {
          sCommand = sCommand.replaceFirst( "\\{extuser\\}", "" ) //$NON-NLS-1$
          .replaceFirst( "\\{extpassword\\}", "" ) //$NON-NLS-1$
          .replaceFirst( "\\{keyfile\\}", "" ) //$NON-NLS-1$
          .replaceFirst( "\\{passphrase\\}", "" ); //$NON-NLS-1$
        }
     }

    // Example: "{user}@{host}:{port}" with user "bob", host "h" and port 22 becomes "bob@h:22".
    sCommand = sCommand.replaceFirst( "\\{host\\}", Matcher.quoteReplacement( cvsProperties.getRoot().getHost() ) ) //$NON-NLS-1$
                       .replaceFirst( "\\{port\\}", String.valueOf(cvsProperties.getRoot().getPort()) ) //$NON-NLS-1$
                       .replaceFirst( "\\{user\\}", Matcher.quoteReplacement( credentials.getUser() ) ) //$NON-NLS-1$
                       .replaceFirst( "\\{password\\}", Matcher.quoteReplacement( credentials.getPassword() ) ); //$NON-NLS-1$
    return sCommand;
  }

  /**
   * Every method except close and markSupported delegates under this stream's lock; close is not
   * locked, so it does not wait for a read that is blocked.
   */
  protected static final class ShellInputStream extends InputStream {

    private final InputStream _wrappedStream;

    public ShellInputStream( InputStream wrappedInputStream ) {
      _wrappedStream = wrappedInputStream;
    }

    @Override
    synchronized public int read() throws IOException {
      return _wrappedStream.read();
    }

    @Override
    synchronized public int available() throws IOException {
      return _wrappedStream.available();
    }

    @Override
    public void close() throws IOException {
      _wrappedStream.close();
    }

    @Override
    synchronized public void mark( int readlimit ) {
      _wrappedStream.mark( readlimit );
    }

    @Override
    public boolean markSupported() {
      return _wrappedStream.markSupported();
    }

    @Override
    synchronized public int read( byte[] b, int off, int len )
        throws IOException {
      return _wrappedStream.read( b, off, len );
    }

    @Override
    synchronized public int read( byte[] b ) throws IOException {
      return _wrappedStream.read( b );
    }

    @Override
    synchronized public void reset() throws IOException {
      _wrappedStream.reset();
    }

    @Override
    synchronized public long skip( long n ) throws IOException {
      // Skips by reading one byte at a time. With n = 5 and 3 bytes left, it returns 3; with n of
      // 0 or less, it returns n without reading.
      for( long i = 0; i < n; ++i ) {
        if( _wrappedStream.read() == -1 )
          return i;
      }
      return n;
    }
  }
}
