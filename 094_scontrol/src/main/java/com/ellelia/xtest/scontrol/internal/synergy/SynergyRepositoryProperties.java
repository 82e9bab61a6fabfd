/*
 * Holds the settings of one Synergy repository (database path, server host, optional project spec,
 * remote-client flag and local database path) and converts them to and from Properties. load reads
 * each value under its current key, falls back to an older key, then rejects the result if
 * database path or host is empty. toProperties writes only current keys and drops the local path
 * and remote-client flag unless full export is requested. equalsRepository matches database path
 * and host through utility comparisons, while equals compares database path, project spec and
 * host, and hashCode hashes the toString text.
 */
package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SynergyRepositoryProperties implements IRepositoryProperties, Serializable {

  private String _sDatabasePath = null;
  private String _sServerHost = null;
  private String _sProjectSpec = null;

  private boolean _bUseRemoteClient = false;
  private String _sLocalDbPath = null;

  private static final long serialVersionUID = 1L;

  /**
   * Current property keys; the host key is the literal "host", written inline in load,
   * toProperties and the missing-key list.
   */
  static final String DBPATH = "dbpath"; //$NON-NLS-1$
  static final String PROJSPEC = "projspec"; //$NON-NLS-1$

  static final String RC = "remote_client"; //$NON-NLS-1$
  static final String LOCAL_DBPATH = "local_dbpath"; //$NON-NLS-1$

  // Old keys, read as fallback
  private final static String DBPATH_OLD = "db";
  private final static String PROJSPEC_OLD = "proj";
  private final static String HOST_OLD = "serv";
  private final static String RC_OLD = "rc";
  private final static String LOCAL_DBPATH_OLD = "local_db";

  /**
   * The project spec is left null here; note the argument order differs from the three-argument
   * constructor, where the project spec sits between database path and host.
   */
  public SynergyRepositoryProperties(String sDatabasePath, String sServerHost) {
    this(sDatabasePath, null, sServerHost);
  }

  public SynergyRepositoryProperties(
    String sDatabasePath, String sProjectSpec, String sServerHost) {
    _sDatabasePath = sDatabasePath;
    _sServerHost = sServerHost;
    _sProjectSpec = sProjectSpec;
  }

  /**
   * Returns configured database path, used for starting ccm session.
   */
  public String getDatabasePath() {
    return _sDatabasePath;
  }

  /**
   * Returns configured host name, used for starting ccm session.
   */
  public String getServerHost() {
    return _sServerHost;
  }

  /**
   * Returns configured project spec, used for starting ccm session.
   */
  public String getProjectSpec() {
    return _sProjectSpec;
  }

  public void setUseRemoteClient(boolean bUseRemoteClient) {
    _bUseRemoteClient = bUseRemoteClient;
  }

  public boolean isUseRemoteClient() {
    return _bUseRemoteClient;
  }

  /**
   * Sets the path of the local database, the one to be used if remote client is used.
   * 
   * @param sLocalDbPath the local database path.
   */
  public void setLocalDbPath(String sLocalDbPath) {
    _sLocalDbPath = sLocalDbPath;

  }

  public String getLocalDbPath() {
    return _sLocalDbPath;
  }

  /**
   * Check if Synergy is in web mode, i.e. the server host is an absolute URI.
   */
  public boolean isWebMode() {
    try {
      URI uri = URI.create(_sServerHost);
      return uri.isAbsolute();
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public String getVendorId() {
    return SynergySourceControlService.KEY;
  }

  @Override
  public void load(Properties props) throws IllegalKeysException {
    // The old key is consulted only when the current key is absent, not when it holds an empty
    // string.
    _sDatabasePath = props.getProperty(DBPATH);
    if (_sDatabasePath == null) {
      _sDatabasePath = props.getProperty(DBPATH_OLD);
    }
    _sProjectSpec = props.getProperty(PROJSPEC);
    if (_sProjectSpec == null) {
      _sProjectSpec = props.getProperty(PROJSPEC_OLD);
    }
    _sServerHost = props.getProperty("host"); //$NON-NLS-1$
    if (_sServerHost == null) {
      _sServerHost = props.getProperty(HOST_OLD);
    }

    // Presence of either key enables the remote client; a stored value such as "false" still turns
    // it on.
    _bUseRemoteClient = props.containsKey(RC) || props.containsKey(RC_OLD);
    _sLocalDbPath = props.getProperty(LOCAL_DBPATH);
    if (_sLocalDbPath == null) {
      _sLocalDbPath = props.getProperty(LOCAL_DBPATH_OLD);
    }
    // Only database path and host are required; all missing keys are collected so one exception
    // names them together. The fields are already overwritten when it throws.
    List<String> missingKeys = new ArrayList<String>();
    if (UString.isEmpty(_sDatabasePath)) {
      missingKeys.add(DBPATH);
    }
    if (UString.isEmpty(_sServerHost)) {
      missingKeys.add("host"); //$NON-NLS-1$
    }
    if (missingKeys.size() > 0) {
      throw new IllegalKeysException(UString.toArray(missingKeys));
    }
  }

  @Override
  public Properties toProperties() {
    // The default export includes the local database path and remote-client flag.
    return toProperties(ExportOptions.Full);
  }

  @Override
  public Properties toProperties(ExportOptions options) {
    Properties props = new Properties();
    // The database path is written even when empty, unlike the optional values below, which are
    // skipped when blank or whitespace-only.
    props.setProperty(DBPATH, _sDatabasePath);
    if (UString.isNonEmptyTrimmed(_sProjectSpec)) {
      props.setProperty(PROJSPEC, _sProjectSpec);
    }
    if (UString.isNonEmptyTrimmed(_sServerHost)) {
      props.setProperty("host", _sServerHost); //$NON-NLS-1$
    }
    // Other export options keep just the connection keys: database path, project spec and host.
    if (options == ExportOptions.Full) {
      if (UString.isNonEmptyTrimmed(_sLocalDbPath)) {
        props.setProperty(LOCAL_DBPATH, _sLocalDbPath);
      }
      if (_bUseRemoteClient) {
        // Only "true" is ever written; because load treats mere presence of the key as true, false
        // is expressed by leaving the key out.
        props.setProperty(RC, Boolean.TRUE.toString());
      }
    }
    return props;
  }

  @Override
  public String format(IRepositoryCredentials credentials) {
    // Example: host "srv" and path "/ccmdb/prod" give "srv:/ccmdb/prod"; an empty or null host
    // yields the bare path. The credentials argument is not used.
    if (UString.isEmpty(_sServerHost)) {
      return _sDatabasePath;
    }
    return MessageFormat.format("{0}:{1}", _sServerHost, _sDatabasePath);
  }

  @Override
  public boolean equalsRepository(IRepositoryProperties properties) {
    return equalsRepository(properties, RepositoryComparison.Full);
  }

  @Override
  public boolean equalsRepository(
    IRepositoryProperties object, RepositoryComparison comparison) {
    if (!(object instanceof SynergyRepositoryProperties)) {
      return false;
    }
    SynergyRepositoryProperties props = (SynergyRepositoryProperties)object;
    String sHost = _sServerHost;
    String sOtherHost = props.getServerHost();
    // The comparison mode is not consulted, and project spec and remote-client settings do not
    // affect repository identity; path and host go through SynergyUtil.equalsDBPaths and
    // SourceControlUtil.compareHostNames rather than plain equals.
    if (SynergyUtil.equalsDBPaths(_sDatabasePath, props.getDatabasePath())
      && SourceControlUtil.compareHostNames(sHost, sOtherHost)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // toString covers exactly the three fields that equals compares, keeping hash and equality
    // consistent.
    return toString().hashCode();
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof SynergyRepositoryProperties)) {
      return false;
    }
    SynergyRepositoryProperties props = (SynergyRepositoryProperties)object;
    // Stricter than equalsRepository, this compares the three fields directly; the remote-client
    // flag and local database path are ignored.
    if (UObject.equals(_sDatabasePath, props.getDatabasePath())
      && UObject.equals(_sProjectSpec, props.getProjectSpec())
      && UObject.equals(_sServerHost, props.getServerHost())) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Database: ").append(_sDatabasePath);
    sb.append(" Project: ").append(_sProjectSpec);
    sb.append(" Host: ").append(_sServerHost);
    return sb.toString();
  }

}
