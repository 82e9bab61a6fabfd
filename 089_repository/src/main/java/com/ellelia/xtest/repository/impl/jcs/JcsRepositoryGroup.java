package com.ellelia.xtest.repository.impl.jcs;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.repository.api.ISerializer;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.File;
import java.io.IOException;

/**
 * The group of repositories that share common repository type. Each group uses its own disk cache directory.
 */
public final class JcsRepositoryGroup {

  ///////////////////////////////////////////////////////////////////////////////////
  // Members

  private final File _directory;

  /**
   * If either the tool id or the tool version is null, the version string is empty.
   */
  private final String _sToolId;
  private final String _sToolVersion;

  private static final String _VERSION_FILENAME = ".version"; //$NON-NLS-1$

  ///////////////////////////////////////////////////////////////////////////////////
  // Public API

  /**
   * Creates repository group from group directory. The directory is cleared if its version
   * differs from the tool version.
   *
   * @param sToolId      id of a tool calling this constructor, null allowed
   * @param sToolVersion version of a tool calling this constructor, null allowed
   * @param groupDir     repository group directory
   */
  public JcsRepositoryGroup(String sToolId, String sToolVersion, File groupDir) {
    // The directory is not created here. It is created lazily by getDirectory.
    _directory = groupDir;

    _sToolId = sToolId;
    _sToolVersion = sToolVersion;

    // This runs before any repository exists, so an outdated directory is deleted before it is
    // reused.
    clearCachesIfNotUpToDate();
  }

  /**
   * Removes all files within group directory.
   */
  public void clear() {
    // getDirectory first recreates the directory and the version file, so the version file is
    // deleted together with everything else.
    FileUtil.recursiveDelete(getDirectory());
  }

  /**
   * Creates JCS repository with given preferences. The cache directory in the preferences is
   * replaced by the group directory.
   *
   * @param defaultPreferences provided preferences
   * @return created repository
   */
  public JcsRepository createRepository(JcsRepositoryPreferences defaultPreferences) throws IOException {
    // The preferences object passed in is modified: its cache directory is overwritten with this
    // group's directory path.
    defaultPreferences.setCacheDir(this.getDirectory().getPath());
    return new JcsRepository(defaultPreferences);
  }

  /**
   * Creates JCS DEFAULT repository without max disk size set and without purgatory size set.
   *
   * @param sCacheName cache name of repository
   * @param nMemSize   max memory items
   * @param serializer serializer used by repository
   * @return created repository
   */
  public JcsRepository createRepository(String sCacheName, int nMemSize, ISerializer serializer) throws IOException {
    // A disk size of -1 means the number of items on disk is not limited.
    return createRepository(sCacheName, nMemSize, -1, serializer);
  }

  /**
   * @deprecated use {@link #createRepository(String, int, ISerializer)}
   */
  @Deprecated
  public JcsRepository createRepository(String sCacheName, int nMemSize, ElementSerializer serializer)
    throws IOException {
    // Forwards to the same overload as the ISerializer variant, with disk size -1.
    return createRepository(sCacheName, nMemSize, -1, serializer);
  }

  /**
   * Creates JCS repository without max disk size set and without purgatory size set.
   *
   * @param sCacheName           cache name of a repository
   * @param nMemSize             max memory items
   * @param serializer           serializer used by repository
   * @param bUseSwappingInMemory whether to use the disk swap pattern
   * @return created repository
   */
  public JcsRepository createRepository(String sCacheName, int nMemSize, ISerializer serializer,
                                        boolean bUseSwappingInMemory) throws IOException {
    return createRepository(sCacheName, nMemSize, -1, serializer, bUseSwappingInMemory);
  }

  /**
   * Creates JCS repository with max disk size set and no purgatory size set.
   *
   * @param sCacheName cache name of a repository
   * @param nMemSize   max memory items
   * @param nMaxSize   max disk size in number of items (-1 means no limit)
   * @param serializer serializer used by repository
   * @return created repository
   */
  public JcsRepository createRepository(String sCacheName, int nMemSize, int nMaxSize, ISerializer serializer)
    throws IOException {
    return createRepository(sCacheName, nMemSize, nMaxSize, serializer, false);
  }

  /**
   * Creates JCS repository with max disk size set and no purgatory size limit.
   *
   * @param sCacheName           cache name of a repository
   * @param nMemSize             max memory items
   * @param nMaxSize             max disk size in number of items (-1 means no limit)
   * @param serializer           provided serializer
   * @param bUseSwappingInMemory whether to use the disk swap pattern
   * @return created repository
   */
  public JcsRepository createRepository(String sCacheName, int nMemSize, int nMaxSize, ISerializer serializer,
                                        boolean bUseSwappingInMemory) throws IOException {
    // The profiler name is fixed for every repository created through this overload.
    final JcsRepositoryPreferences prefs =
      new JcsRepositoryPreferences(sCacheName, serializer, nMemSize, "Flow Analysis Profiler"); //$NON-NLS-1$
    // Fixes FIFO memory eviction, eternal elements and an unlimited purgatory. Only the swap
    // pattern and the disk size come from the caller.
    prefs.setMemoryCacheName(JcsRepositoryPreferences.CACHE_FIFO);
    prefs.setUseDiskSwapPattern(bUseSwappingInMemory);
    prefs.setEternal(true);
    prefs.setPurgatorySize(-1);
    prefs.setDiskSize(nMaxSize);
    return createRepository(prefs);
  }

  /**
   * Creates the directory and, if a tool id is set, the version file when they are missing.
   *
   * @return group root directory to create repositories in.
   */
  public File getDirectory() {
    if (!_directory.exists()) {
      _directory.mkdirs();
    }
    // The version file is written only if a tool id is set. If the version is null, the file holds
    // an empty string.
    if (_sToolId != null) {
      File versionFile = getVersionFile(_directory);
      if (!versionFile.exists()) {
        // The file is written only when missing, so an existing version file is never overwritten
        // here.
        UIO.writeStringToFile(versionFile, getVersionString());
      }
    }
    return _directory;
  }

  /**
   * @return File containing the version of the jcs repository group in this directory.
   */
  public File getVersionFile() {
    return getVersionFile(getDirectory());
  }

  /**
   * Helper method which tests whether repository group directory is empty. Version file does not make it non-empty.
   *
   * @return {@code true} if the directory for this group is empty.
   */
  public boolean isEmpty() {
    if (!_directory.exists()) {
      return true;
    }
    // If the directory cannot be listed, list returns null and this call throws.
    String[] files = _directory.list();
    // A directory holding only the version file counts as empty.
    if (files.length == 0 || (files.length == 1 && _VERSION_FILENAME.equals(files[0]))) {
      return true;
    }
    return false;
  }

  /**
   * Clear bdcache if the cache version was changed.
   */
  private void clearCachesIfNotUpToDate() {
    File versionFile = getVersionFile(_directory);
    // Without a version file the directory is kept as it is. Any existing version text that
    // differs, including an empty one, deletes the whole directory.
    if (versionFile.exists()) {
      String cachedVersion = UIO.readFileIntoString(versionFile);
      String actualVersion = getVersionString();
      if (actualVersion.equals(cachedVersion)) {
        return; // bd cache version has not changed => cache is fine
      }
      Logger.getLogger().debug("bdcache version changed from " + cachedVersion + " to " + actualVersion + ", cleaning the cache");
      // The version file is deleted too. getDirectory writes it again on first use.
      FileUtil.recursiveDelete(_directory);
    }
  }

  /**
   * @return String containing version of the bdcache.
   */
  private String getVersionString() {
    StringBuilder resultBuffer = new StringBuilder();
    appendToolVersion(resultBuffer, _sToolId, _sToolVersion);
    return resultBuffer.toString();
  }

  /**
   * @param directory Directory for which the version file is then returned.
   * @return File for the file containing the version of the bdcache cache in this directory.
   */
  public static File getVersionFile(File directory) {
    return new File(directory, _VERSION_FILENAME);
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // Utils

  private static void appendToolVersion(StringBuilder resultBuffer, String sToolId, String sToolVersion) {
    // If either value is null, nothing is appended, which gives an empty version string.
    if (sToolId == null || sToolVersion == null) {
      return;
    }
    // Example: id "t" and version "1" give "t=1" followed by the line separator.
    resultBuffer.append(sToolId);
    resultBuffer.append('=');
    resultBuffer.append(sToolVersion);
    resultBuffer.append(IStringConstants.LINE_SEPARATOR);
  }

}
