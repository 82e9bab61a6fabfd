/*
 * Backs AbstractSourceControlCache with a JCSSourceControlRepository shared by caches with the
 * same name and source control object. The constructor gets or creates that repository in
 * _REPOSITORIES and raises its count in _REFERENCES. dispose lowers the count, and only the last
 * holder unregisters and disposes the repository. Reads, writes, removals and key listing go
 * straight to the repository, and shutdownCaches disposes every registered repository at once.
 * Both maps change only under the _REPOSITORIES lock.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.repository.api.ISerializer;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.util.AbstractSourceControlCache;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JCSSourceControlCache extends AbstractSourceControlCache {

  private final JCSSourceControlRepository _impl;

  /**
   * Keyed by the name from getUniqueName, so caches with equal names and the same source control
   * share one repository and its disk files.
   */
  private static final Map<String,JCSSourceControlRepository> _REPOSITORIES =
                                                      new HashMap<String,JCSSourceControlRepository>();

  /** Number of live caches using each shared repository. Guarded by synchronizing on _REPOSITORIES. */
  private static final Map<JCSSourceControlRepository,Integer> _REFERENCES =
                                                      new HashMap<JCSSourceControlRepository,Integer>();

  private static final String STATE_MODULE_ID = "com.ellelia.xtest.scontrol";

  /**
   * The memory figure is used when the constructor gets a negative maxMemoryItems; the disk figure
   * becomes the disk cache's maximum key count.
   */
  private static final int DEFAULT_MEMORY_CACHE_SIZE = 400;
  private static final int DEFAULT_DISK_CACHE_SIZE = 50000;

  /**
   * Create a cache.
   * @param sourceControl source control the cache belongs to
   * @param context service context
   * @param sName cache identifier
   * @param maxMemoryItems maximum number of items kept in memory, negative for default
   */
  public JCSSourceControlCache(final ISourceControl sourceControl, final IParasoftServiceContext context, final String sName, final int maxMemoryItems) throws IOException {
    _impl = createJCSRepository(sourceControl, context, sName, maxMemoryItems);
  }

  @Override
  public void dispose() {
    synchronized(_REPOSITORIES) {
      // With three holders the count drops to two and the repository stays open; with one holder
      // or no count entry it is removed from both maps and disposed.
      final Integer refs = _REFERENCES.get(_impl);
      if (refs != null && refs.intValue() > 1) {
        _REFERENCES.put(_impl, Integer.valueOf(refs.intValue() - 1));
        return;
      }
      _REFERENCES.remove(_impl);
      _REPOSITORIES.values().remove(_impl);
      _impl.dispose();
    }
  }

  @Override
  public boolean isEmpty() {
    return size() <= 0;
  }

  @Override
  public void clear() {
    _impl.clear();
  }

  @Override
  public int size() {
    return _impl.getSize();
  }

  @Override
  public Set<String> getKeys() {
    // Every stored key is cast to CacheKey, so a key of another type would throw
    // ClassCastException here.
    final Set<Object> keys = _impl.getKeys();
    Set<CacheKey> cacheKeys = new HashSet<CacheKey>();
    for(Object key : keys) {
      cacheKeys.add((CacheKey) key);
    }
    
    return getPaths(cacheKeys);
  }

  @Override
  protected CacheItem get(final CacheKey key) {
    return (CacheItem)_impl.retrieve(key);
  }

  @Override
  protected void put(final CacheKey key, final CacheItem value) {
    final Object itemValue = value.getValue();
    // Null and non-serializable values are only logged; the value is still passed to store.
    if (itemValue == null) {
      Logger.getLogger().warn("Null value, cannot be spooled to disk cache for key " + key);
    } else if (!(itemValue instanceof Serializable)) {
      Logger.getLogger().error("Value not serializable: " + itemValue.getClass().getName() +
                               ", cannot be spooled to disk cache for key " + key);
    }
    _impl.store(key, value);
  }

  @Override
  protected void remove(final CacheKey key) {
    _impl.invalidate(key);
  }

  public static void shutdownCaches() {
    Logger.getLogger().info("Disposing source control caches ...");
    synchronized(_REPOSITORIES) {
      for (JCSSourceControlRepository repos : _REPOSITORIES.values()) {
        // A failure in one repository is logged and the loop goes on to the next.
        try {
          repos.dispose();

        } catch(Throwable thr) {
          Logger.getLogger().error("Error while disposing source control cache: " + thr.toString());
        }
      }
    }
  }

  private static JCSSourceControlRepository createJCSRepository(final ISourceControl sourceControl, final IParasoftServiceContext context, String sName, final int maxMemItems) throws IOException {
    final File scontrolDir = FileUtil.getLocalStorageDir(context, STATE_MODULE_ID);
    // Disk files go under the module's local storage folder, in a subfolder per vendor id.
    final File rootDir = new File(scontrolDir, sourceControl.getRepositoryDescription().getVendorId());

    sName = getUniqueName(sourceControl, sName);

    final int diskSize = DEFAULT_DISK_CACHE_SIZE;
    int memSize = DEFAULT_MEMORY_CACHE_SIZE;
    if (maxMemItems >= 0) {
      memSize = maxMemItems;
    }

    final ISerializer serializer = new SourceControlCacheSerializer();

    JCSSourceControlRepository repos;
    // The sizes matter only when the repository is first created; a later caller with the same
    // name gets the existing one with its original sizes.
    synchronized(_REPOSITORIES) {
      repos = _REPOSITORIES.get(sName);
      if (repos == null) {
        repos = new JCSSourceControlRepository(sName, memSize, diskSize, rootDir.getPath(), serializer);
        _REPOSITORIES.put(sName, repos);
      }
      final Integer refs = _REFERENCES.get(repos);
      _REFERENCES.put(repos, Integer.valueOf(refs == null ? 1 : refs.intValue() + 1));
    }
    return repos;
  }

  private static String getUniqueName(final ISourceControl sourceControl, String sCacheName) {
    StringBuffer sbResult = new StringBuffer();
    // For name history and a hash code of 31 this gives history_1f, so source controls with equal
    // hash codes share a repository.
    sbResult.append(sCacheName).append('_').append(Integer.toHexString(sourceControl.hashCode()));

    return sbResult.toString();
  }
  
}
