/*
 * Implements IRepository on a JCS CompositeCache with an LRU memory store and one synchronous
 * indexed disk cache, keeping every entry in the single group all. The SerializerAdapter records
 * serializer errors instead of throwing them, so retrieve and store check it after each access and
 * rethrow the error as JcsRepositoryException. dispose closes the cache and deletes its disk
 * files, which it picks by name. clearCaches, flush and remove do nothing.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.api.ISerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryException;
import com.ellelia.xtest.repository.impl.jcs.SerializerAdapter;
import com.ellelia.xtest.repository.impl.jcs.SynchronousIndexedDiskCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.jcs.access.GroupCacheAccess;
import org.apache.jcs.access.exception.CacheException;
import org.apache.jcs.auxiliary.AuxiliaryCache;
import org.apache.jcs.auxiliary.disk.indexed.IndexedDiskCacheAttributes;
import org.apache.jcs.engine.CompositeCacheAttributes;
import org.apache.jcs.engine.ElementAttributes;
import org.apache.jcs.engine.control.CompositeCache;

public class JCSSourceControlRepository implements IRepository {

  private final GroupCacheAccess   _cache;
  private final CompositeCache _compositeCache;
  private final SerializerAdapter _serializer;

  private final String _cacheDir;
  private final String _cacheName;

  private static final String GROUP_NAME_ALL = "all";

  /**
   * cacheDir is both the JCS disk path and the folder scanned by getFiles, and cacheName names
   * both the cache and its files.
   */
  JCSSourceControlRepository(final String cacheName, final int inMemorySize, final int diskSize, final String cacheDir, final ISerializer serializer) throws IOException {
    _cacheName = cacheName;
    _cacheDir = cacheDir;

    final CompositeCacheAttributes attributes = new CompositeCacheAttributes();
    attributes.setMaxObjects(inMemorySize);
    attributes.setMemoryCacheName("org.apache.jcs.engine.memory.lru.LRUMemoryCache");
    attributes.setDiskUsagePattern((short) 0);
    attributes.setCacheName(cacheName);

    final ElementAttributes elementAttributes = new ElementAttributes();
    // Spooling lets items leave the memory store for the disk auxiliary; remote and lateral
    // distribution stay off.
    elementAttributes.setIsSpool(true);
    elementAttributes.setIsRemote(false);
    elementAttributes.setIsLateral(false);

    elementAttributes.setIsEternal(false);

    _compositeCache = new CompositeCache(cacheName, attributes, elementAttributes);

    final IndexedDiskCacheAttributes auxAttributes = new IndexedDiskCacheAttributes();
    auxAttributes.setCacheName(cacheName);
    auxAttributes.setDiskPath(cacheDir);
    // Caps how many keys the disk index holds.
    auxAttributes.setMaxKeySize(diskSize);

    _serializer = new SerializerAdapter(serializer);
    final AuxiliaryCache auxCache = new SynchronousIndexedDiskCache(auxAttributes, _serializer, 0);

    _compositeCache.setAuxCaches(new AuxiliaryCache[]{auxCache});
    _cache = new GroupCacheAccess(_compositeCache);
  }

  public int getSize() {
    return _compositeCache.getSize();
  }

  public Set<Object> getKeys() {
    // Returns a fresh copy, unlike getLocators, which returns the group key set as the cache gives
    // it.
    return new HashSet<Object>(_compositeCache.getGroupKeys(GROUP_NAME_ALL));
  }

  public void dispose() {
    // 2 is the disposed status
    if (_compositeCache.getStatus() != 2) {
      _compositeCache.dispose();
      // Files are looked up and deleted only after the composite cache is disposed, and only on
      // the first dispose call.
      for (final File file : getFiles()) {
        Logger.getLogger().info("Removing source control cache: " + file.getAbsolutePath());
        file.delete();
      }
    }
  }
  public synchronized void clear() {
    try {
      _cache.clear();
    } catch (CacheException ex) {
      throw new JcsRepositoryException(ex);
    }
  }

  public void clearCaches() {
  }

  /**
   * Unlike dispose, this leaves the cache files on disk.
   */
  public synchronized void close() {
    _cache.dispose();
  }

  public void flush() {
  }

  public synchronized void invalidate(Object locator) {
    locator = fixLocator(locator);
    _cache.remove(locator, GROUP_NAME_ALL);
  }

  public void remove() {
  }

  public synchronized Object retrieve(Object locator) {
    locator = fixLocator(locator);
      // Returns null when the locator is not in the group; a deserialization error recorded by the
      // adapter is thrown after the lookup.
      final Object result = _cache.getFromGroup(locator, GROUP_NAME_ALL);
      checkException();
      return result;
  }

  public synchronized void store(Object locator, Object object) {
    try {
      locator = fixLocator(locator);
      // Removing first makes a null object act as a delete, so store(k, null) leaves k absent
      // instead of keeping its old value.
      _cache.remove(locator, GROUP_NAME_ALL);
      if (object == null) {
        return;
      }
      _cache.putInGroup(locator, GROUP_NAME_ALL, object);
      checkException();
    }
    catch (CacheException ex) {
      throw new JcsRepositoryException(ex);
    }
  }

  private void checkException() {
    final Exception exception = _serializer.getException();
    if (exception != null) {
      // Reset before throwing so the next call does not report the same error again.
      _serializer.resetException();
      throw new JcsRepositoryException(exception);
    }
  }

  /**
   * invalidate, retrieve and store all pass locators through here, so a string such as a: is
   * always stored and read as a:-; other types pass unchanged.
   */
  private static Object fixLocator(Object locator) {
    if (locator instanceof String) {
      final String stringLocator = (String) locator;
      if (stringLocator.endsWith(":")) {
        return stringLocator + "-";
      }
    }
    return locator;
  }

  public Set<Object> getLocators() {
    return _cache.getGroupKeys(GROUP_NAME_ALL);
  }

  private List<File> getFiles() {
    final List<File> result = new ArrayList<File>();

    final File dir = new File(_cacheDir);
    if (!dir.isDirectory()) {
      return result;
    }

    final String[] names = dir.list();
    if (names != null) {
      for (final String name : names) {
        // For cache name h_1f this keeps files named h_1f with any extension and skips files of
        // other caches in the same directory.
        if (_cacheName.equals(FileUtil.getNoExtensionName(name))) {
          result.add(new File(_cacheDir, name));
        }
      }
    }
    return result;
  }

}
