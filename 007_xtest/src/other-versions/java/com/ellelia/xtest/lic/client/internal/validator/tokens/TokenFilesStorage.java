/*
 * Keeps license tokens as per-user files in one shared directory, which is chosen once per JVM and
 * held in a static field used by every instance. Each file name joins a prefix of the local
 * license password with a truncated SHA hex digest of the user name. getTokenInfos reads every
 * token from the files whose password prefix matches. writeTokens writes one user's tokens to a
 * temporary file and then swaps it in. A lock file beside the tokens is taken with lock() and
 * dropped with releaseLock() around changes made from different JVMs.
 */
package com.ellelia.xtest.lic.client.internal.validator.tokens;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.crypto.DigestUtils;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicensePassword;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TokenFilesStorage
{
  /**
   * @param  installDir         The tool install directory
   * @param  password           Local license password
   */
  public TokenFilesStorage(File installDir, LocalLicensePassword password)
  {
    // Must run before the lock file is built, since that uses _tokenFileRoot; only the first
    // constructor call picks the directory, and later installDir values are ignored until
    // resetRoot.
    initRoot(installDir);
    _password = password;
    _lockFile = new File(_tokenFileRoot,
                         getPasswordFilePart() + _TOKEN_FILE_SUFFIX + ".lock");
  }

  public Collection<TokenInfo> getTokenInfos() throws IOException
  {
    Collection<TokenInfo> result = new ArrayList<>();
    Collection<File> tokenFiles = getTokenFiles();
    for(File file : tokenFiles) {
      TokenReader reader = null;
      try {
        // readToken returns null at the end of a file, so the loop below collects every token in
        // it; an IOException stops the whole read and propagates after the reader is closed.
        reader = new TokenReader(file);
        TokenInfo tokenInfo = reader.readToken();
        for (; tokenInfo != null; tokenInfo = reader.readToken()) {
          result.add(tokenInfo);
        }
      } finally {
        if(reader != null) {
          reader.close();
        }
      }
    }
    return result;
  }

  /**
   * @return              true, if token file was written successfully
   */
  public boolean writeTokens(List<TokenInfo> tokens, String sUserName)
  {
    File tokenFile = getTokenFile(sUserName);
    // An empty list means the user's file is deleted, and a file that is already absent counts as
    // success.
    if(tokens.isEmpty()) {
      if(!tokenFile.isFile()) {
        return true;
      }
      boolean bDeleteStatus = tokenFile.delete();
      if(!bDeleteStatus) {
        Logger.getLogger().error("Cannot delete token file: " +
                                 tokenFile.getAbsolutePath());
      }
      return bDeleteStatus;
    }
    boolean bWriteSuccess = false;
    TokenWriter writer = null;
    File tmpTokenFile = null;
    try {
      // The temp file is created in the token file's own directory, so the final renameTo moves it
      // within one directory.
      tmpTokenFile = getTmpTokenFile(tokenFile);
      writer = new TokenWriter(tmpTokenFile);
      Iterator<TokenInfo> iter = tokens.iterator();
      while (iter.hasNext()) {
        TokenInfo tokenInfo = iter.next();
        // Only tokens whose _sUserName equals sUserName are written; the others are dropped, and
        // if none match, an empty file still replaces the old one.
        if (tokenInfo._sUserName.equals(sUserName)) {
          writer.writeToken(tokenInfo);
        }
      }
      bWriteSuccess = true;
    } catch(IOException e) {
      Logger.getLogger().error(e);
    } finally {
      if(writer != null) {
        writer.close();
      }
    }
    // On a write failure the partial temp file is removed and the existing token file is left as
    // it was.
    if(!bWriteSuccess) {
      if(tmpTokenFile != null) {
        tmpTokenFile.delete();
      }
      return false;
    }
    // move tmp file into requested token file
    try {
      // The old file is deleted first because File.renameTo may fail when the target exists on
      // some platforms.
      if(tokenFile.exists()) {
        if(!tokenFile.delete()) {
          Logger.getLogger().error("Cannot delete token file: " +
                                   tokenFile.getAbsolutePath());
          return false;
        }
      }
      if(!tmpTokenFile.renameTo(tokenFile)) {
        Logger.getLogger().error("Cannot rename temporary token file");
        return false;
      }
      // A failed chmod only logs a warning; the method still reports success.
      if(!IOUtils.chmod(tokenFile, 666)) {
        Logger.getLogger().warn("Cannot change token file attributes."); //$NON-NLS-1$
      }
    } finally {
      // After a successful rename the temp file no longer exists; this only removes it when an
      // earlier step returned false.
      if(tmpTokenFile.exists()) {
        if(!tmpTokenFile.delete()) {
          Logger.getLogger().warn("Cannot delete temporary token file: " +
                                  tmpTokenFile.getAbsolutePath());
        }
      }
    }
    return true;
  }

  public void deleteTokens(String sUserName)
  {
    File tokenFile = getTokenFile(sUserName);
    // The delete result is ignored, so a missing or locked file goes unreported.
    tokenFile.delete();
  }

  public void deleteTokens()
  {
    // Only files whose name prefix matches the current password are removed; files for other
    // passwords stay.
    Collection<File> files = getTokenFiles();
    for(File file : files) {
      file.delete();
    }
  }

  /**
   * Locks token file to prevent parallel modification from different JVMs
   */
  public synchronized void lock()
  {
    // Polling interval in milliseconds while waiting for another holder.
    final int period = 200;
    if(_lockFile.exists()) { // lock by another JVM
      // The wait ends 2000 ms after the lock file was last modified; for example, a lock touched
      // 1500 ms ago gets about 500 ms more, and one older than 2000 ms is not waited on at all.
      long lEnd = _lockFile.lastModified() + _LOCK_TIMEOUT; 
      while(System.currentTimeMillis() < lEnd) {
        try {
          Thread.sleep(period);
        } catch (InterruptedException e) {
          Logger.getLogger().warn(e);
        }
        if(!_lockFile.exists()) {
          break;
        }
      }
      // clear old lock
      _lockFile.delete();
    }
    try {
      // Failures are only logged, so lock() never throws and may return without a lock file.
      _lockFile.createNewFile();
    } catch (IOException e) {
      Logger.getLogger().warn(e);
    }
  }

  public synchronized void releaseLock()
  {
    // Removes the lock file whoever created it.
    if(_lockFile.exists()) {
      _lockFile.delete();
    }
  }

////////////////////////////////////////////////////////////////////////////////

  private Collection<File> getTokenFiles()
  {
    Collection<File> result = new ArrayList<>();
    File[] aTokenFiles =
        FileUtil.listFilesByExt(_tokenFileRoot,
                                new String[]{_TOKEN_FILE_EXTENSION}, 0);
    // A null listing (for example, a missing directory) gives an empty collection.
    if(aTokenFiles != null) {
      for(File file : aTokenFiles) {
        if(!passwordMatches(file)) {
          continue;
        }
        result.add(file);
      }
    }
    return result;
  }

  private boolean passwordMatches(File file)
  {
    String sName = file.getName();
    // The part before the first '_' is the password prefix written by getTokenFile; a name without
    // '_' is skipped.
    int sep = sName.indexOf('_');
    if(sep < 0) {
      Logger.getLogger().warn("Unexpected format of token file: " + sName);
      return false;
    }
    String sPasswordPart = sName.substring(0, sep);
    // A prefix test, so a file whose prefix is a leading part of the password matches, e.g.
    // "ab_x.tok" matches password "abcd"; an empty prefix matches any password.
    return _password.getPassword().startsWith(sPasswordPart);
  }

  public File getTokenFile(String sUserName)
  {
    // The name is built as password part, '_', hashed user part and ".tok", e.g. password "PW"
    // gives "PW_" followed by 20 hex characters and ".tok".
    String sPasswordPart = getPasswordFilePart();
    String sUserNamePart = DigestUtils.shaHex(sUserName);
    // The digest is capped at 20 characters to keep names short; different users whose first 20
    // characters agree would share a file.
    if(sUserNamePart.length() > 20) {
      sUserNamePart = sUserNamePart.substring(0, 20);
    }
    StringBuilder sbName = new StringBuilder();
    sbName.append(sPasswordPart).append('_').append(sUserNamePart);
    sbName.append(_TOKEN_FILE_SUFFIX);
    File file = new File(_tokenFileRoot, sbName.toString());
    Logger.getLogger().debug("Using token file for user " + sUserName +
                             ": " + file.getAbsolutePath());
    return file;
  }

  private String getPasswordFilePart()
  {
    String sPasswordPart = _password.getPassword();
    // A null password gives an empty prefix, producing names that start with '_'.
    if(sPasswordPart == null) {
      sPasswordPart = "";
    }
    // The password part is capped at 30 characters, which is why passwordMatches compares by
    // prefix.
    if(sPasswordPart.length() > 30) {
      sPasswordPart = sPasswordPart.substring(0, 30);
    }
    return sPasswordPart;
  }

  protected static synchronized void resetRoot()
  {
    // The next constructor call recomputes the directory.
    _tokenFileRoot = null;
  }

  private static synchronized void initRoot(File installDir)
  {
    // The class-level synchronized keeps concurrent constructors from choosing the directory
    // twice.
    if(_tokenFileRoot == null) {
      _tokenFileRoot = getTokenFileRoot(installDir);
      Logger.getLogger().info("Token dir: " + 
                              _tokenFileRoot.getAbsolutePath());
    }
  }

  private static File getTokenFileRoot(File installDir)
  {
    Logger.getLogger().info("Using all users common parasoft directory" +
                            " to create token file.");
    // Candidates are tried in order: the all-users common directory, then the system temp
    // directory, then installDir; each must exist and be writable.
    File tempDir = SystemInfoUtil.getAllUsersCommonParasoftDirectory();
    boolean bTempOK = false;
    if(tempDir == null) {
      Logger.getLogger().info("Cannot get all users common parasoft directory." +
                              " (Windows only)");
    } else if(!tempDir.isDirectory()) {
      Logger.getLogger().warn("All users common parasoft directory" +
                              " does not exist: " + tempDir.getAbsolutePath());
    } else if(!tempDir.canWrite()) {
      Logger.getLogger().warn("Cannot write to" +
                              " all users common parasoft directory: " + 
                              tempDir.getAbsolutePath());
    } else {
      bTempOK = true;
    }
    if(!bTempOK) {
      Logger.getLogger().info("Using system temp directory" +
                              " to create token file.");
      tempDir = SystemInfoUtil.getSystemTempDir();
      if(tempDir == null) {
        Logger.getLogger().warn("Cannot get system temp directory.");
      } else if(!tempDir.isDirectory()) {
        Logger.getLogger().warn("System temp directory" +
                                " does not exist: " + tempDir.getAbsolutePath());
      } else if(!tempDir.canWrite()) {
        Logger.getLogger().warn("Cannot write to system temp directory: " +
                                tempDir.getAbsolutePath());
      } else {
        bTempOK = true;
      }
    }
    // If every candidate fails and installDir is null, tempDir keeps the last rejected value, and
    // a null parent makes new File resolve the folder against the working directory.
    if(!bTempOK && installDir != null) {
      tempDir = installDir;
      Logger.getLogger().warn("Using tool install dir" +
                              " to create token file: " +
                              installDir.getAbsolutePath());
    }
    File tokenFileRoot = new File(tempDir, _PARASOFT_TOKEN_FILE_DIR);
    if(!tokenFileRoot.isDirectory()){
      // mkdirs is checked through isDirectory afterwards; the folder is chmodded only when it is
      // created here, and a failed creation is only logged while the path is still returned.
      tokenFileRoot.mkdirs();
      if(tokenFileRoot.isDirectory()) {
          IOUtils.chmod(tokenFileRoot, 777);
      } else {
        Logger.getLogger().error("Cannot create token root directory: " +
                                 tokenFileRoot.getAbsolutePath());
      }
    }
    return tokenFileRoot;
  }
  /**
   * @return              the temporary file for holding produced token
   */
  private static File getTmpTokenFile(File baseTokenFile) throws IOException
  {
    // An IOException here is caught by writeTokens, which then returns false.
    return File.createTempFile("tmp", ".tok", baseTokenFile.getParentFile());
  }

////////////////////////////////////////////////////////////////////////////////

  private final LocalLicensePassword _password;
  /**
   * Named from the password part plus ".tok.lock", so instances with the same password prefix
   * share one lock.
   */
  private final File _lockFile;

////////////////////////////////////////////////////////////////////////////////

  private static File _tokenFileRoot = null;

  private static final String _PARASOFT_TOKEN_FILE_DIR = ".pslic";
  private static final String _TOKEN_FILE_EXTENSION = "tok";
  private static final String _TOKEN_FILE_SUFFIX = "." + _TOKEN_FILE_EXTENSION;

  /**
   * Milliseconds, measured from the lock file's last modification time.
   */
  private static final int _LOCK_TIMEOUT = 2000;
}
