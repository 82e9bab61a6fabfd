/*
 * Connects the NetBeans CVS client to a remote server over SSH, using the Trilead library. open
 * authenticates with a key or password, then opens a session that runs the configured server
 * command and wires its stdin and stdout to the client's streams. Authenticated connections are
 * shared through a per-thread cache keyed by CVS root, so repeated opens on one thread reuse the
 * SSH login; close ends only the session. The cache drops connections of dead threads on each
 * access, and a shutdown hook closes all of them.
 */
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

public final class CVSExtSSHConnection extends AbstractConnection {

  /**
   * Supplies both the main login and the ext credentials; open may store loaded key data into the
   * ext credentials.
   */
  private final CVSRepositoryCredentials _creds;
  private final CVSRepositoryProperties _props;

  /**
   * Stays set across close, which closes only the session, so a later open on this instance reuses
   * it directly.
   */
  private Connection _connection = null;
  private Session _session = null;

  public static final int SSHD_DEFAULT_PORT = 22;

  static {
    // Registered once per class load so cached connections are closed when the JVM exits.
    USystem.addShutdownHook(new SafeRunnable() {
      protected void runImpl() throws Throwable {
        SSHConnectionCache.getInstance().cleanUp(false);
      }
    });
  }

  public CVSExtSSHConnection(CVSRepositoryProperties props, CVSRepositoryCredentials creds) {
    _creds = creds;
    _props = props;
  }

  public int getPort() {
    return _props.getRoot().getPort();
  }

  public synchronized void open() throws AuthenticationException {
    // Ends any previous session first; the connection itself is kept.
    close();

    // Cache lookup and new login happen only when this instance holds no connection.
    if (_connection == null) {
      try {
        // try already existing connection
        _connection = SSHConnectionCache.getInstance().getConnection(_props.getCvsRoot());

        // A cached connection belongs to the same thread and CVS root; if opening a session on it
        // fails, it is dropped and a fresh login follows.
        if (_connection != null) {
          establishSession();
          return;
        }

      } catch (AuthenticationException e) {
        SSHConnectionCache.getInstance().invalidateConnection(_connection);
        _connection = null;
      }

      // New connections use the root's host and port.
      _connection = new Connection(_props.getRoot().getHost(), getPort());
      try {
        _connection.connect();
        // look for a key already loaded or attempt to load the keyfile, if present
        char[] aKeyData = _creds.getExtCredentials().getKeyData();
        // A key already loaded takes priority; otherwise the key file is read once and kept on the
        // credentials.
        if (null == aKeyData) {
          aKeyData = CVSExtCredentials.getKeyFromFile(_creds.getExtCredentials().getKeyFilename());
          if (null != aKeyData) {
            _creds.getExtCredentials().setKeyData(aKeyData);
          }
        }
        // Any key present means public key login with the ext passphrase, with no fallback to
        // password.
        if (null != aKeyData) {
          final boolean bAuthSucceed =
              _connection.authenticateWithPublicKey(getSSHLogin(), aKeyData, _creds
                  .getExtCredentials().getPassPhrase());
          if (!bAuthSucceed) {
            throw new AuthenticationException((Throwable) null,
                "Failed to establish SSH connection - Public key authorization failed");
          }
        } else {
          // Password login uses the ext or main credentials depending on the custom flag.
          final boolean bAuthSucceed =
              _connection.authenticateWithPassword(getSSHLogin(), getSSHPassword());
          if (!bAuthSucceed) {
            throw new AuthenticationException((Throwable) null,
                "Failed to establish SSH connection - Password authorization failed");
          }
        }
        // Cached only after successful authentication, so failed logins never enter the cache.
        SSHConnectionCache.getInstance().setConnection(_props.getCvsRoot(), _connection);
      } catch (AuthenticationException e) {
        // Both failure paths close and clear the connection so the next open starts over; IO
        // errors are rethrown as AuthenticationException.
        _connection.close();
        _connection = null;
        throw e;
      } catch (IOException e) {
        _connection.close();
        _connection = null;
        throw new AuthenticationException(e, "Failed to establish SSH connection");
      }
    }
    establishSession();

  }

  private String getSSHPassword() {
    // The custom flag picks ext credentials for both user and password; otherwise the repository's
    // main login is used.
    if (_creds.getExtCredentials().isUseCustomExtCredentials()) {
      return _creds.getExtCredentials().getPassword();
    } else {
      return _creds.getPassword();
    }
  }

  private String getSSHLogin() {
    if (_creds.getExtCredentials().isUseCustomExtCredentials()) {
      return _creds.getExtCredentials().getUser();
    } else {
      return _creds.getUser();
    }
  }

  private void establishSession() throws AuthenticationException {
    try {
      if (_session != null) {
        closeSession();
      }
      _session = _connection.openSession();
      // Runs the server command, e.g. "cvs server"; the CVS protocol then flows over this
      // session's stdin and stdout.
      _session.execCommand(_props.getCVSExtProperties().getExtServerCommand());

      // stdout is read through a StreamGobbler, and stderr gets its own gobbler so its output is
      // consumed without being read here.
      setInputStream(new LoggedDataInputStream(new StreamGobbler(_session.getStdout())));
      setOutputStream(new LoggedDataOutputStream(_session.getStdin()));
      new StreamGobbler(_session.getStderr());
    } catch (IOException e) {
      throw new AuthenticationException(e, "Failed to establish SSH session");
    }
  }

  /**
   * @see org.netbeans.lib.cvsclient.connection.AbstractConnection#verify()
   */
  public void verify() throws AuthenticationException {
    try {
      open();

      // An exit status other than null or -1 means the server command had already ended, which is
      // reported as failure.
      if ((_session.getExitStatus() != null) && (_session.getExitStatus().intValue() != -1)) {
        throw new AuthenticationException("Failure on CVS SERVER command"
            + _props.getCVSExtProperties().getExtServerCommand(), "");
      }
    } finally {
      // verify always leaves the session closed, even after success.
      close();
    }
  }

  public void close() {
    closeSession();
  }

  private void closeSession() {
    // Clearing the streams first keeps the client from using streams of the closed session.
    if (_session != null) {
      setInputStream(null);
      setOutputStream(null);
      _session.close();
      _session = null;
    }
  }

  /**
   * Reports only the session; a live cached connection without a session counts as closed.
   */
  public boolean isOpen() {
    if (_session != null) {
      return true;
    }
    return false;
  }

  public void modifyInputStream(ConnectionModifier modifier) throws IOException {
    modifier.modifyInputStream(getInputStream());
  }

  public void modifyOutputStream(ConnectionModifier modifier) throws IOException {
    modifier.modifyOutputStream(getOutputStream());
  }

  public static void cleanConnections() {
    SSHConnectionCache.getInstance().cleanUp(false);
  }

  private static final class SSHConnectionCache {

    private final static SSHConnectionCache _INSTANCE = new SSHConnectionCache();

    /**
     * Maps a key of CVS root plus thread to a Connection; the map is created through
     * CommonsCollectionsUtil.createLRUMap with argument 5.
     */
    private final Map _allConnections = CommonsCollectionsUtil.createLRUMap(5);

    /**
     * Binds a cache entry to the creating thread, so threads never share a connection even for the
     * same root.
     */
    protected static class SSHConnectionThreadLocalKey {

      private final String _sCVSRoot;
      private final Thread _thread;

      public SSHConnectionThreadLocalKey(String sCVSRoot) {
        _sCVSRoot = sCVSRoot;
        _thread = Thread.currentThread();
      }

      /**
       * @see java.lang.Object#equals(java.lang.Object)
       */
      @Override
      public boolean equals(Object o) {
        if (!(o instanceof SSHConnectionThreadLocalKey)) {
          return false;
        }
        final SSHConnectionThreadLocalKey other = (SSHConnectionThreadLocalKey) o;
        // Equal only for the same root and the same Thread object; hashCode uses just the root,
        // which stays consistent with this.
        if (_sCVSRoot.equals(other._sCVSRoot) && _thread.equals(other._thread)) {
          return true;
        }
        return false;
      }

      /**
       * @see java.lang.Object#hashCode()
       */
      @Override
      public int hashCode() {
        return _sCVSRoot.hashCode();
      }
    }

    public static synchronized SSHConnectionCache getInstance() {
      return _INSTANCE;
    }

    public synchronized Connection getConnection(String sCVSRoot) {
      // Every cache access first closes and removes entries whose threads have ended.
      cleanUp(true);
      final SSHConnectionThreadLocalKey key = new SSHConnectionThreadLocalKey(sCVSRoot);
      return (Connection) _allConnections.get(key);
    }

    public synchronized void invalidateConnection(Connection connection) {
      connection.close();
      // Removes the entry by value, since the caller has the connection but not its key.
      _allConnections.values().remove(connection);
      cleanUp(true);
    }

    public synchronized void setConnection(String sCVSRoot, Connection connection) {
      cleanUp(true);
      final SSHConnectionThreadLocalKey key = new SSHConnectionThreadLocalKey(sCVSRoot);
      _allConnections.put(key, connection);
    }

    /**
     * Not synchronized itself; the cache methods call it under their lock, while cleanConnections
     * and the shutdown hook call it directly.
     */
    public void cleanUp(boolean bOnlyDeadThread) {
      for (Iterator i = _allConnections.entrySet().iterator(); i.hasNext();) {
        final Map.Entry entry = (Map.Entry) i.next();
        final SSHConnectionThreadLocalKey key = (SSHConnectionThreadLocalKey) entry.getKey();
        // With true, entries of live threads are kept; with false, every connection is closed and
        // removed.
        if (bOnlyDeadThread && key._thread.isAlive()) {
          continue;
        }
        final Connection connection = (Connection) entry.getValue();
        connection.close();
        i.remove();
      }
    }

  }

}
