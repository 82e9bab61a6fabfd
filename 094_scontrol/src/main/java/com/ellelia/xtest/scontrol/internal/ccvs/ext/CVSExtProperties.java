/*
 * Holds the ext connection settings: the remote CVS server program name, whether a shell is used,
 * and the shell name and parameters. toProperties and load move these values to and from a map
 * under prefixed keys, with load filling defaults for absent keys. getExtServerCommand turns the
 * server name into the command that CVSExtSSHConnection runs on the remote host.
 */
package com.ellelia.xtest.scontrol.internal.ccvs.ext;

import com.ellelia.xtest.common.text.UString;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

public class CVSExtProperties implements Serializable {
  private static final long serialVersionUID = 1L;

  private String _sShellParams = "";
  /**
   * Defaults to "cvs", so a fresh instance runs "cvs server" remotely.
   */
  private String _sCvsServer = CVS_SERVER;
  private String _sShell = "";
  private boolean _bUseShell = false;

  public final static String EXT_USE_SHELL = "useShell";
  public final static String EXT_SHELL_PARAMS = "ext.params";
  public final static String EXT_CVS_SERVER = "ext.server";
  public final static String EXT_SHELL = "ext.shell";

  private final static String CVS_SERVER = "cvs";

  public CVSExtProperties() {
    // just do nothing
  }

  public CVSExtProperties(String sCVSServer, boolean bUseShell, String sShell, String sShellParams) {
    _sShellParams = sShellParams;
    _sCvsServer = sCVSServer;
    _sShell = sShell;
    _bUseShell = bUseShell;
  }

  /**
   * Saves EXT parameters into an externally provided map. The (already saved in the map) data is
   * preserved.
   * 
   * @param props Map where properties will be put into
   * @param sPrefix a prefix used for the property key
   * @return the argument 'props' object, a new one if argument was <code>null</code>
   */
  public Map toProperties(Map props, String sPrefix) {
    if (null == props) {
      props = new Properties();
    }
    // useShell is always written as "true" or "false"; the string values are written only when
    // non-blank, so blank ones keep whatever the map already holds.
    props.put(sPrefix + EXT_USE_SHELL,
        (_bUseShell ? Boolean.TRUE : Boolean.FALSE).toString());
    if (UString.isNonEmptyTrimmed(_sShell)) {
      props.put(sPrefix + EXT_SHELL, _sShell);
    }
    if (UString.isNonEmptyTrimmed(_sShellParams)) {
      props.put(sPrefix + EXT_SHELL_PARAMS, _sShellParams);
    }
    if (UString.isNonEmptyTrimmed(_sCvsServer)) {
      props.put(sPrefix + EXT_CVS_SERVER, _sCvsServer);
    }
    return props;
  }

  public static CVSExtProperties load(Map props, String sPrefix) {
    final CVSExtProperties extProps = new CVSExtProperties();

    // Boolean.valueOf is case-insensitive, so "TRUE" also enables the shell, while any other text
    // disables it.
    extProps._bUseShell =
        Boolean.valueOf(getProperty(props, sPrefix + EXT_USE_SHELL, Boolean.FALSE.toString()));
    // An absent key yields "cvs", but a stored blank value is kept as is and only replaced at read
    // time by getExtServer.
    extProps._sCvsServer = getProperty(props, sPrefix + EXT_CVS_SERVER, CVS_SERVER);
    extProps._sShell = getProperty(props, sPrefix + EXT_SHELL, "");
    extProps._sShellParams = getProperty(props, sPrefix + EXT_SHELL_PARAMS, "");
    return extProps;
  }

  public boolean isUseExtShell() {
    return _bUseShell;
  }

  public void setUseExtShell(boolean bUseShell) {
    _bUseShell = bUseShell;
  }

  public void setExtShellParams(String sShellParams) {
    // Null is turned into "" with a warning; the other setters store null as given.
    if (null == sShellParams) {
      Logger.getLogger().warn("Trying to set null CVS Ext shell params!");
      sShellParams = "";
    }
    _sShellParams = sShellParams;
  }

  public String getExtShellParams() {
    return _sShellParams;
  }

  public void setExtServer(String sExtServer) {
    _sCvsServer = sExtServer;
  }

  public String getExtServer() {
    // A blank or whitespace-only server name falls back to "cvs".
    return UString.isEmptyTrimmed(_sCvsServer) ? CVS_SERVER : _sCvsServer;
  }

  public String getExtShell() {
    return _sShell;
  }

  public void setExtShell(String sExtShell) {
    _sShell = sExtShell;
  }

  /**
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof CVSExtProperties)) {
      return false;
    }
    final CVSExtProperties otherProp = (CVSExtProperties) other;
    if ((_bUseShell == otherProp._bUseShell)
        && UString.equals(_sCvsServer, otherProp._sCvsServer)
        && UString.equals(_sShell, otherProp._sShell)
        && UString.equals(_sShellParams, otherProp._sShellParams)) {
      return true;
    }
    return false;
  }

  /**
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // The boolean is concatenated as "true" or "false" in front of the strings, and null strings
    // are replaced through getNotNull.
    return (_bUseShell + UString.getNotNull(_sCvsServer) + UString.getNotNull(_sShell) + "" + UString
        .getNotNull(_sShellParams)).hashCode(); //$NON-NLS-1$
  }

  public String getExtServerCommand() {
    // With the default server this gives "cvs server".
    return getExtServer() + " server";
  }

  static String getProperty(Map props, String sKey, String sDefaultValue) {
    // A missing key and a key mapped to null both return the default.
    final String sValue = (String) props.get(sKey);
    return sValue != null ? sValue : sDefaultValue;
  }
}
