package com.ellelia.xtest.repository.impl.jcs;

import com.ellelia.xtest.repository.api.ISerializer;

/**
 * Preferences for JCS repository.
 */
public class JcsRepositoryPreferences {

  /**
   * Stays null until setCacheDir is called. JcsRepositoryGroup always sets it before creating a
   * repository.
   */
  private String _sCacheDir = null;
  private final String _sCacheName;
  private final String _sProfilerName;
  private String _sMemoryCacheName = CACHE_FIFO;
  public static final String CACHE_LRU = "org.apache.jcs.engine.memory.lru.LRUMemoryCache"; //$NON-NLS-1$
  public static final String CACHE_FIFO = "org.apache.jcs.engine.memory.fifo.FIFOMemoryCache"; //$NON-NLS-1$
  /**
   * false selects the update pattern (0 = swap, 1 = update in JcsRepository).
   */
  private boolean _bUseDiskSwapPattern = false; //see CompositeCacheAttributes#DISK_USAGE_PATTERN in JCS
  private boolean _bIsEternal = true;
  /**
   * -1 means no limit on the number of items on disk; the value is passed to the disk cache as the
   * maximum key count.
   */
  private int _diskSize = -1;
  private int _purgatorySize = -1;

  /**
   * The memory capacity is fixed at construction; there is no setter for it.
   */
  private final int _inMemorySize;
  private final ISerializer _serializer;

  ///////////////////////////////////////////////////////////////////////////////////
  // Public API

  /**
   * Creates explicit preferences.
   *
   * @param sCacheName    cache name (region name)
   * @param serializer    serializer to be used by repository
   * @param nInMemoryCapacity max memory capacity
   * @param sProfilerName profiler responsible for measuring performance
   */
  public JcsRepositoryPreferences(String sCacheName, ISerializer serializer, int nInMemoryCapacity, String sProfilerName) {
    // Only these values are required. All other settings start at the defaults of the fields
    // above.
    _sCacheName = sCacheName;
    _serializer = serializer;
    _inMemorySize = nInMemoryCapacity;
    _sProfilerName = sProfilerName;
  }

  /**
   * @return non default cache directory path
   */
  public String getCacheDir() {
    return _sCacheDir;
  }

  /**
   * @return cache name
   */
  public String getCacheName() {
    return _sCacheName;
  }

  /**
   * @return max disk size in number of items (-1 means no limit)
   */
  public int getDiskSize() {
    return _diskSize;
  }

  /**
   * @return max memory items
   */
  public int getInMemorySize() {
    return _inMemorySize;
  }

  /**
   * @return memory cache name
   */
  public String getMemoryCacheName() {
    return _sMemoryCacheName;
  }

  /**
   * @return profiler name
   */
  public String getProfilerName() {
    return _sProfilerName;
  }

  /**
   * @return purgatory size
   */
  public int getPurgatorySize() {
    return _purgatorySize;
  }

  /**
   * @return provided serializer
   */
  public ISerializer getSerializer() {
    return _serializer;
  }

  /**
   * @return is eternal setting
   */
  public boolean isEternal() {
    return _bIsEternal;
  }

  /**
   * @return whether the disk swap pattern is used
   */
  public boolean isUseDiskSwapPattern() {
    return _bUseDiskSwapPattern;
  }

  /**
   * @param sCacheDir sets non default cache directory path
   */
  public void setCacheDir(String sCacheDir) {
    // JcsRepositoryGroup.createRepository overwrites this value with the group directory.
    _sCacheDir = sCacheDir;
  }

  /**
   * Default is -1 (no limit).
   *
   * @param nSize max number of size of disk (-1 means no limit)
   */
  public void setDiskSize(int nSize) {
    _diskSize = nSize;
  }

  /**
   * Default is true.
   *
   * @param bEternal is eternal setting
   */
  public void setEternal(boolean bEternal) {
    _bIsEternal = bEternal;
  }

  /**
   * Default is {@link #CACHE_FIFO}
   *
   * @param sMemoryCacheName memory cache name
   */
  public void setMemoryCacheName(String sMemoryCacheName) {
    _sMemoryCacheName = sMemoryCacheName;
  }

  /**
   * Default is -1 (no limit).
   *
   * @param nPurgatorySize max purgatory size
   */
  public void setPurgatorySize(int nPurgatorySize) {
    _purgatorySize = nPurgatorySize;
  }

  /**
   * Default is false.
   *
   * @param bUseDiskSwapPattern whether to use the disk swap pattern
   */
  public void setUseDiskSwapPattern(boolean bUseDiskSwapPattern) {
    _bUseDiskSwapPattern = bUseDiskSwapPattern;
  }
}
