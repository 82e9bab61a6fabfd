package com.ellelia.xtest.scontrol.internal.ccvs.ext;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.collections.CommonsCollectionsUtil;
import com.ellelia.xtest.scontrol.internal.ccvs.CVSRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.ccvs.CVSRepositoryProperties;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.netbeans.lib.cvsclient.connection.AbstractConnection;
import org.netbeans.lib.cvsclient.connection.AuthenticationException;
import org.netbeans.lib.cvsclient.connection.ConnectionModifier;
import org.netbeans.lib.cvsclient.util.LoggedDataInputStream;
import org.netbeans.lib.cvsclient.util.LoggedDataOutputStream;

/**
 * This class establishes SSH connection to cvs extended repository. It uses
 * the trilead library to establish connection.
 */
public final class CVSExtSSHConnection extends AbstractConnection {
  static {
    // At JVM shutdown every cached connection is closed, including those of threads still alive,
    // because cleanUp is passed false.
    USystem.addShutdownHook(new SafeRunnable() {
      @Override
      protected void runImpl() throws Throwable {
        SSHConnectionCache.getInstance().cleanUp(false);
      }
    });
  }

  private final CVSRepositoryCredentials _creds;
  private final CVSRepositoryProperties  _props;
  private Connection                     _connection = null;
  private Session                        _session    = null;

  public static final int                SSHD_DEFAULT_PORT = 22;

  public int getPort() {
    return _props.getRoot().getPort();
  }

  /**
   * constructor
   * 
   * @param props - CVS SSH connection properties
   * @param creds - CVS SSH credentials
   */
  public CVSExtSSHConnection( CVSRepositoryProperties props, CVSRepositoryCredentials creds ) {
    _creds = creds;
    _props = props;
  }

  /*
   * (non-Javadoc)
   * @see org.netbeans.lib.cvsclient.connection.Connection#close()
   */
  @Override
  public void close() {
    // Only the session is closed. The SSH connection stays in the cache for the next open on the
    // same thread.
    closeSession();
  }

  /**
   * call this method in order to close session
   */
  private void closeSession() {
    if ( _session != null ) {
      // The streams are cleared before the session closes, so the base class no longer returns
      // streams of a closed session.
      setInputStream( null );
      setOutputStream( null );
      _session.close();
      _session = null;
    }
  }

  /*
   * (non-Javadoc)
   * @see org.netbeans.lib.cvsclient.connection.Connection#isOpen()
   */
  @Override
  public boolean isOpen() {
    // Reflects only whether a session exists, not whether the underlying SSH connection is still
    // up.
    if ( _session != null ) {
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * @see org.netbeans.lib.cvsclient.connection.Connection#verify()
   */
  @Override
  public void verify() throws AuthenticationException {
    try {
      open();
      // Only a reported exit status other than -1 counts as a failure. Null means no status has
      // arrived yet, and that is accepted.
      if ( _session.getExitStatus() == null || _session.getExitStatus().intValue() == -1 ) {
        return;
      }
      else {
        throw new AuthenticationException( "Failure on CVS SERVER command" + _props.getCVSExtProperties().getExtServerCommand(), "" );//$NON-NLS-1$
      }
    }
    finally {
      // Runs on both success and failure, so verify never leaves a session open. The connection
      // itself remains cached.
      close();
    }
  }

  /*
   * (non-Javadoc)
   * @see org.netbeans.lib.cvsclient.connection.Connection#open()
   */
  @Override
  public synchronized void open() throws AuthenticationException {
    // Any previous session is closed first, so each open starts with a fresh session.
    close();
    // if connection was not previously opened
    if ( _connection == null ) {
      try {
        // The lookup key combines the CVS root with the current thread, so a connection opened by
        // another thread is never returned here.
        _connection = SSHConnectionCache.getInstance().getConnection( _props.getCvsRoot() );
        if ( _connection != null ) {
          // If opening a session on the cached connection throws AuthenticationException, the
          // catch below drops that connection and a new one is built.
          establishSession();
          return;
        }
      }
      catch ( AuthenticationException e ) {
        // previous connection was broken then invalidate it
        SSHConnectionCache.getInstance().invalidateConnection( _connection );
        _connection = null;
      }

      // there was no a connection object for this CVS thread; we need to open a new one
      _connection = new Connection( _props.getRoot().getHost(), getPort() );
      try {
        _connection.connect();
        // try to use public keys to establish connection
        char[] aKeyData = _creds.getExtCredentials().getKeyData();
        if ( aKeyData == null ) {
          // A key read from the file is stored back into the credentials, so later opens skip
          // reading the file.
          aKeyData = CVSExtCredentials.getKeyFromFile( _creds.getExtCredentials().getKeyFilename() );
          if ( aKeyData != null ) {
            _creds.getExtCredentials().setKeyData( aKeyData );
          }
        }

        // Public-key authentication takes precedence. Password authentication is used only when
        // neither the credentials nor the key file gave key data.
        if ( aKeyData != null ) {
          boolean bAuthSucceed = _connection.authenticateWithPublicKey( getSSHLogin(),
                                                                        aKeyData,
                                                                        _creds.getExtCredentials().getPassPhrase() );
          if ( !bAuthSucceed ) {
            throw new AuthenticationException( (Throwable)null, "Failed to establish SSH connection - Public key authorization failed" );//$NON-NLS-1$
          }
        }
        else {
          // use userID and password to try to establish connection
          boolean bAuthSucceed = _connection.authenticateWithPassword( getSSHLogin(), getSSHPassword() );
          if ( !bAuthSucceed ) {
            throw new AuthenticationException( (Throwable)null, "Failed to establish SSH connection - Password authorization failed" );//$NON-NLS-1$
          }
        }
        // The connection is cached only after successful authentication, so a failed attempt never
        // lands in the cache.
        SSHConnectionCache.getInstance().setConnection( _props.getCvsRoot(), _connection );
      }
      catch ( AuthenticationException e ) {
        // Closing the connection and clearing the field lets the next open start again from the
        // cache lookup.
        _connection.close();
        _connection = null;
        throw e;
      }
      catch ( IOException e ) {
        _connection.close();
        _connection = null;
        throw new AuthenticationException( e, "Failed to establish SSH connection" );//$NON-NLS-1$
      }
    }

    // establish and open a session in existing connection
    establishSession();

  }

  /**
   * @return password for ssh
   *         <ul>
   *         <li>if custom extended credentials are used then their password
   *         <li>otherwise the repository credentials password
   *         </ul>
   */
  private String getSSHPassword() {
    if ( _creds.getExtCredentials().isUseCustomExtCredentials() ) {
      return _creds.getExtCredentials().getPassword();
    }
    return _creds.getPassword();
  }

  /**
   * @return login for ssh
   *         <ul>
   *         <li>if custom extended credentials are used then their user
   *         <li>otherwise the repository credentials user
   *         </ul>
   */
  private String getSSHLogin() {
    if ( _creds.getExtCredentials().isUseCustomExtCredentials() ) {
      return _creds.getExtCredentials().getUser();
    }
    return _creds.getUser();
  }

  /**
   * Use this method to establish session at existing ssh connection
   * 
   * @throws AuthenticationException
   */
  private void establishSession() throws AuthenticationException {
    try {
      if ( _session != null ) {
        closeSession();
      }

      // The connection must already be connected and authenticated here. Each session runs the
      // server command once.
      _session = _connection.openSession();

      // execute CVS server invoking command
      _session.execCommand( _props.getCVSExtProperties().getExtServerCommand() );

      setInputStream( new LoggedDataInputStream( new StreamGobbler( _session.getStdout() ) ) );
      setOutputStream( new LoggedDataOutputStream( _session.getStdin() ) );

      // The gobbler reads the server's stderr so output there is consumed. Nothing references it
      // afterwards.
      @SuppressWarnings("unused")
      StreamGobbler ignoreError = new StreamGobbler( _session.getStderr() );

    }
    catch ( IOException e ) {
      throw new AuthenticationException( e, "Failed to establish SSH session" );//$NON-NLS-1$
    }
  }

  /*
   * (non-Javadoc)
   * @see org.netbeans.lib.cvsclient.connection.Connection#modifyInputStream(ConnectionModifier)
   */
  @Override
  public void modifyInputStream( final ConnectionModifier modifier ) throws IOException {
    modifier.modifyInputStream( getInputStream() );
  }

  /*
   * (non-Javadoc)
   * @see org.netbeans.lib.cvsclient.connection.Connection#modifyOutputStream(ConnectionModifier)
   */
  @Override
  public void modifyOutputStream( final ConnectionModifier modifier ) throws IOException {
    modifier.modifyOutputStream( getOutputStream() );
  }

  /**
   * Closes every cached connection, including those of live threads.
   */
  static public void cleanConnections() {
    SSHConnectionCache.getInstance().cleanUp( false );
  }

  /**
   * Cache of {@link Connection} objects.
   * Caching is done with keys that are pairs of <code>CVSRoot</code> and
   * <code>Thread</code> which grants a {@link Connection} tied to particular
   * thread. This assures no broken synchronization. <br>
   */
  private static final class SSHConnectionCache {

    /**
     * Key used in cache so the {@link Connection} will be tied to particular
     * thread. This guarantees that no thread will close the connection after
     * another thread. <br>
     */
    protected static class SSHConnectionThreadLocalKey {
      private final String _sCVSRoot;
      private final Thread _thread;

      public SSHConnectionThreadLocalKey( String sCVSRoot ) {
        _sCVSRoot = sCVSRoot;
        // The thread is captured when the key is built, so keys must be created on the thread that
        // uses the connection.
        _thread = Thread.currentThread();
      }

      @Override
      public boolean equals( Object other ) {
        if ( !( other instanceof SSHConnectionThreadLocalKey ) ) {
          return false;
        }

        SSHConnectionThreadLocalKey otherKey = (SSHConnectionThreadLocalKey)other;
        if ( _sCVSRoot.equals( otherKey._sCVSRoot ) && _thread.equals( otherKey._thread ) ) {
          return true;
        }

        return false;
      }

      @Override
      public int hashCode() {
        // Only the root is hashed. Keys for the same root from different threads share a bucket
        // but stay distinct because equals also compares the thread.
        return _sCVSRoot.hashCode();
      }
    }

    private static final SSHConnectionCache _INSTANCE = new SSHConnectionCache();
    private final Map                       _allConnections;

    private SSHConnectionCache() {
      _allConnections = (Map)CommonsCollectionsUtil.createLRUMap( 5 );
    }

    /**
     * @return static instance
     */
    public static synchronized SSHConnectionCache getInstance() {
      return _INSTANCE;
    }

    /**
     * Returns {@link Connection} object identified by provided cvsRoot key and
     * currently available thread.
     * 
     * @param sCVSRoot
     * @return returned shared object
     */
    public synchronized Connection getConnection( String sCVSRoot ) {
      // first clean connections so the possible invalid one will be
      // removed from the cache
      cleanUp( true );

      SSHConnectionThreadLocalKey key = new SSHConnectionThreadLocalKey( sCVSRoot );
      return (Connection)_allConnections.get( key );
    }

    /**
     * Removes and closes the connection from cache.
     * 
     * @param connection
     */
    public synchronized void invalidateConnection( Connection connection ) {
      connection.close();
      // Removing through the values view removes one entry that maps to this connection.
      _allConnections.values().remove( connection );
      // first clean connections so the possible invalid one will be
      // removed from the cache
      cleanUp( true );
    }

    /**
     * Associates <code>sCVSRoot</code>, current thread and connection object.
     * The objects are set in cache.
     * 
     * @param sCVSRoot
     * @param connection
     */
    public synchronized void setConnection( String sCVSRoot, Connection connection ) {
      // first clean connections so the possible invalid one will be
      // removed from the cache
      cleanUp( true );

      SSHConnectionThreadLocalKey key = new SSHConnectionThreadLocalKey( sCVSRoot );
      _allConnections.put( key, connection );
    }

    /**
     * Closes all connections and removes them from cache.
     * 
     * @param bOnlyDeadThread if true, then the cleanup will be done only on
     *        connections which threads are dead or non existing anymore;
     *        otherwise all connections are closed and removed from cache
     */
    public void cleanUp( boolean bOnlyDeadThread ) {
      for ( Iterator i = _allConnections.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry)i.next();

        SSHConnectionThreadLocalKey key = (SSHConnectionThreadLocalKey)entry.getKey();

        // With false, every entry is closed and removed. With true, only entries whose thread is
        // no longer alive are.
        if ( !bOnlyDeadThread || !key._thread.isAlive() ) {
          Connection connection = (Connection)entry.getValue();
          connection.close();
          i.remove();
        }
      }
    }

  }

}
