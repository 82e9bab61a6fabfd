package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.perforce.PerforceException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A directory of the Perforce depot mapped to a local directory, with the files it holds.
 */
public final class DirEntry extends SourceControlObject
{
  private final String _sPath;
  private final boolean _bRecursive;
  private String _sDepotPath = null;
  private FileEntry[] _files = new FileEntry[0];

  /**
   * Creates the entry of a local or depot directory and reads it at once (without
   * subdirectories).
   */
  public DirEntry(Env env, IScmPreferences prefs, String sPath)
  {
    // A failed read is only logged, leaving a null depot path and no files.
    this(env, prefs, sPath, false);
    try {
      sync();
    }
    catch (SourceControlException e) {
      Logger.getLogger().debug(e);
    }
  }

  /**
   * Creates the entry of a local or depot directory; {@link #sync()} reads it.
   * 
   * @param bRecursive whether the files of the subdirectories are listed too
   */
  public DirEntry(Env env, IScmPreferences prefs, String sPath, boolean bRecursive)
  {
    super(env, prefs);
    _sPath = sPath;
    _bRecursive = bRecursive;
  }

  /**
   * @return the depot path of the directory or <code>null</code> if it is not in the depot
   */
  public String getDepotPath()
  {
    return _sDepotPath;
  }

  /**
   * @return the files of the directory that exist at their head revision
   */
  public FileEntry[] getFiles()
  {
    return _files;
  }

  /**
   * Reads the depot path of the directory ("p4 dirs") and its files ("p4 fstat").
   */
  @Override
  public void sync() throws SourceControlException
  {
    String sDirSpec = trimSeparator(_sPath);
    P4Command p4 = new P4Command(getEnv(), getPreferences(), isLocal() ? _sPath : null);
    try {
      p4.exec(new String[] {"dirs", sDirSpec}); // NON-NLS-1
    }
    catch (IOException e) {
      throw new PerforceException(e);
    }
    String sLine;
    // Reset first, so a directory that is no longer in the depot reports null and no files.
    _sDepotPath = null;
    while ((sLine = p4.readLine()) != null) {
      sLine = sLine.trim();
      // The first line starting with the depot prefix is taken and all other output lines are
      // skipped.
      if (sLine.startsWith(IPerforceConstants.DEPOT_PREFIX)) {
        _sDepotPath = sLine;
        break;
      }
    }
    if (_sDepotPath == null) {
      _files = new FileEntry[0];
      return;
    }
    String sFileSpec = _sDepotPath + (_bRecursive ? "/..." : "/*"); // NON-NLS-1 // NON-NLS-2
    List<FileEntry> files = FileEntry.getFiles(getEnv(), getPreferences(), sFileSpec, false, isLocal() ? _sPath : null);
    _files = files.toArray(new FileEntry[files.size()]);
    // Only reached when a depot path was found; the early return skips it.
    inSync();
  }

  /**
   * Nothing is kept for directories: they exist in the depot through their files.
   */
  @Override
  public void commit()
  {
  }

  @Override
  public String toString()
  {
    return _sDepotPath != null ? _sDepotPath : _sPath;
  }

  private boolean isLocal()
  {
    // A path starting with the depot prefix is a depot path; anything else is local.
    return !_sPath.startsWith(IPerforceConstants.DEPOT_PREFIX);
  }

  private static String trimSeparator(String sPath)
  {
    // Only one trailing separator is removed, so "dir//" keeps one.
    if (sPath.endsWith("/") || sPath.endsWith(File.separator)) { // NON-NLS-1
      return sPath.substring(0, sPath.length() - 1);
    }
    return sPath;
  }
}
