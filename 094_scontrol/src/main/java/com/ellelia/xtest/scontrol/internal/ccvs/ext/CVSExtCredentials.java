/*
 * Holds the SSH login, password, passphrase, key file name and loaded key text for one CVS ext
 * connection, plus a flag that chooses these over the repository's main login. load builds an
 * instance from prefixed map entries and decodes the password and passphrase through CryptUtil;
 * toProperties writes them back, encoded, under the same keys. The key text is never stored in the
 * map; it is read from the key file on demand through getKeyFromFile and cached with setKeyData.
 * isEmpty tells whether anything beyond the default login has been set.
 */
package com.ellelia.xtest.scontrol.internal.ccvs.ext;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.text.UString;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;

public final class CVSExtCredentials {

  /**
   * Key file contents; stays null until setKeyData is called, and neither load nor toProperties
   * touches it.
   */
  private char[] _aPrivateKey = null;

  private String _sUser = "";
  private String _sPlainPassword = "";
  private String _sKeyFilename = "";
  private String _sPlainPassPhrase = "";
  /**
   * When false, CVSExtSSHConnection uses the repository's main user and password instead of _sUser
   * and _sPlainPassword.
   */
  private boolean _bUseCustomExtCredentials = false;

  /**
   * These keys are always used with a caller-supplied prefix, e.g. prefix "r1." gives
   * "r1.ssh.password".
   */
  public final static String USE_CUSTOM_SSH_CREDENTIALS = "useCustomSSHCredentials";
  public final static String SSH_LOGIN_NAME = "ssh.loginname";
  public final static String SSH_PASSPHRASE = "ssh.passphrase";
  public final static String SSH_KEYFILE = "ssh.keyfile";
  public final static String SSH_PASSWORD = "ssh.password";

  public CVSExtCredentials() {
    // just do nothing, all values will be empty
  }

  public CVSExtCredentials(String sUser, String sPlainPassword, String sKeyFilename,
      String sPlainPassPhrase, boolean bUseCustomExtCredentials) {

    _sUser = sUser;
    _sPlainPassword = sPlainPassword;
    _sKeyFilename = sKeyFilename;
    _sPlainPassPhrase = sPlainPassPhrase;

    _bUseCustomExtCredentials = bUseCustomExtCredentials;
  }

  /**
   * Return true if this creds are empty regarding to the given user (login the scontrol main login)
   */
  public boolean isEmpty(String sDefaultUser) {
    // A blank user counts as the default, so user "" and user "u1" with default "u1" are both
    // treated as unchanged.
    final boolean bDefaultUser = UString.isEmpty(_sUser) || UString.equals(sDefaultUser, _sUser);

    // All six conditions must hold: with user "u1", default "u1" and every other value empty, the
    // result is true, but setting the custom flag alone makes it false.
    if (!_bUseCustomExtCredentials && bDefaultUser && UString.isEmpty(_sPlainPassword)
        && UString.isEmpty(_sPlainPassPhrase) && UString.isEmpty(_sKeyFilename)
        && (null == _aPrivateKey)) {
      return true;
    }
    return false;
  }

  public boolean isUseCustomExtCredentials() {
    return _bUseCustomExtCredentials;
  }

  /**
   * Missing keys fall back to defaults: the login becomes sDefaultUser, the flag is true only for
   * the exact string "true", and an absent password decodes to "".
   */
  public static CVSExtCredentials load(Map props, String sDefaultUser, String sPrefix) {
    final CVSExtCredentials sshCredentials =
        new CVSExtCredentials(CVSExtProperties.getProperty(props, sPrefix + SSH_LOGIN_NAME,
            sDefaultUser), decode(CVSExtProperties.getProperty(props, sPrefix + SSH_PASSWORD, "")),
            CVSExtProperties.getProperty(props, sPrefix + SSH_KEYFILE, ""),
            decode(CVSExtProperties.getProperty(props, sPrefix + SSH_PASSPHRASE, "")),
            Boolean.TRUE.toString().equals(
                CVSExtProperties.getProperty(props, sPrefix + USE_CUSTOM_SSH_CREDENTIALS,
                    Boolean.FALSE.toString())));

    return sshCredentials;
  }

  /**
   * Saves SSH credentials into an externally provided map. The (already saved in the map)
   * credential data is preserved, and null key/pass is not written.
   * 
   * @param props Map where properties will be put into
   * @param sDefaultUser a value of "ssh.loginname" will be inserted for null or empty user value,
   *          login this editor has scontrol
   * @param sPrefix a prefix used for the property key
   * @return the argument 'props' object, a new one if argument was <code>null</code>
   */
  public Map toProperties(Map props, String sDefaultUser, String sPrefix) {
    // Existing entries for blank values are left untouched, so an old encoded password in the map
    // survives if _sPlainPassword is empty.
    if (null == props) {
      props = new Properties();
    }
    props.put(sPrefix + USE_CUSTOM_SSH_CREDENTIALS,
        (_bUseCustomExtCredentials ? Boolean.TRUE : Boolean.FALSE).toString());
    // The login key is always written; isNonEmptyTrimmed makes a whitespace-only user fall back to
    // sDefaultUser.
    if (UString.isNonEmptyTrimmed(_sUser)) {
      props.put(sPrefix + SSH_LOGIN_NAME, _sUser);
    } else {
      props.put(sPrefix + SSH_LOGIN_NAME, sDefaultUser);
    }
    // Only non-blank secrets are written, and always in CryptUtil-encoded form, which decode in
    // load reverses.
    if (UString.isNonEmptyTrimmed(_sPlainPassword)) {
      props.put(sPrefix + SSH_PASSWORD, encode(_sPlainPassword));
    }
    if (UString.isNonEmptyTrimmed(_sPlainPassPhrase)) {
      props.put(sPrefix + SSH_PASSPHRASE, encode(_sPlainPassPhrase));
    }
    if (UString.isNonEmptyTrimmed(_sKeyFilename)) {
      props.put(sPrefix + SSH_KEYFILE, _sKeyFilename);
    }
    return props;
  }

  public String getUser() {
    return _sUser;
  }

  public String getPassword() {
    return _sPlainPassword;
  }

  public String getKeyFilename() {
    return _sKeyFilename;
  }

  public String getPassPhrase() {
    return _sPlainPassPhrase;
  }

  /**
   * Reads from the stream in ASCII encoding.
   */
  public static char[] getKeyFromStream(InputStream inputStream) {

    if (null == inputStream) {
      throw new IllegalArgumentException("Null keyfile stream detected");
    }

    // Reads in 4096-char chunks until read returns -1; a 5000-char key file takes one 4096 read
    // and one 904 read.
    final char[] aBuff = new char[4096];
    char[] aResultPrivateKey = null;

    final CharArrayWriter charArrayWriter = new CharArrayWriter();
    Reader reader = null;
    try {

      reader = new InputStreamReader(inputStream, "ASCII");
      int readed = 0;
      while ((readed = reader.read(aBuff, 0, aBuff.length)) >= 0) {
        charArrayWriter.write(aBuff, 0, readed);
      }
      // Only reached after end of stream, so a read error leaves the result null rather than a
      // partial key.
      aResultPrivateKey = charArrayWriter.toCharArray();
    } catch (IOException e) {
      Logger.getLogger().error("Error loading key data from stream.");
    } finally {
      // Closing the reader also closes the wrapped stream; the stream is closed directly only when
      // the reader was never created.
      try {
        if (null != reader) {
          reader.close();
        } else {
          inputStream.close();
        }
      } catch (Exception e) {
        // not much to do here
      }
    }
    return aResultPrivateKey;
  }

  public static char[] getKeyFromFile(String sFilename) {
    // Returns null for a blank name, a missing or unreadable file, or any read error, so callers
    // treat null as "no key available".
    if (UString.isEmptyTrimmed(sFilename)) {
      return null;
    }
    final File file = new File(sFilename);

    if (!file.exists() || !file.canRead()) {
      return null;
    }

    try {
      return getKeyFromStream(new FileInputStream(file));
    } catch (FileNotFoundException e) {
      // not much to do here
    }
    return null;
  }

  public char[] getKeyData() {
    return _aPrivateKey;
  }

  /**
   * CVSExtSSHConnection.open stores the key read from the key file here, so later opens on the
   * same credentials skip reading the file.
   */
  public void setKeyData(char[] aPrivateKey) {
    _aPrivateKey = aPrivateKey;
  }

  /**
   * Any Throwable or null result from CryptUtil yields "", so an undecodable stored value behaves
   * like an absent one.
   */
  private static String decode(String sValue) {
    try {
      String sResult;
      sResult = CryptUtil.decryptPassword(sValue);
      if (sResult != null) {
        return sResult;
      }
    } catch (Throwable t) {
      // return default bellow
    }
    return ""; //$NON-NLS-1$
  }

  /**
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof CVSExtCredentials)) {
      return false;
    }
    final CVSExtCredentials otherCreds = (CVSExtCredentials) other;

    // A null key is compared as a zero-length array, so null and an empty key count as equal.
    if (UString.equals(_sUser, otherCreds._sUser)
        && UString.equals(_sKeyFilename, otherCreds._sKeyFilename)
        && UString.equals(_sPlainPassPhrase, otherCreds._sPlainPassPhrase)
        && UString.equals(_sPlainPassword, otherCreds._sPlainPassword)
        && _bUseCustomExtCredentials == otherCreds._bUseCustomExtCredentials
        && UString.equals(
            new String(_aPrivateKey != null ? _aPrivateKey : new char[0]),
            new String(otherCreds._aPrivateKey != null ? otherCreds._aPrivateKey : new char[0]))) {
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
    // Uses only the user, which keeps equal objects hashing equally; a null user hashes as the
    // text "null".
    return ("" + _sUser).hashCode(); //$NON-NLS-1$
  }

  /**
   * Mirrors decode: failures produce "", which would be written in place of the secret.
   */
  private static String encode(String sValue) {
    try {
      String sResult;
      sResult = CryptUtil.encryptPassword(sValue);
      if (sResult != null) {
        return sResult;
      }
    } catch (Throwable t) {
      // return default bellow
    }
    return ""; //$NON-NLS-1$
  }
}
