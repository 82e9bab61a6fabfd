/*
 * Stores objects in a JCS composite cache whose only auxiliary is a synchronous indexed disk
 * cache, keeping every entry in one group named "all". The constructor turns the preferences into
 * memory, element and disk attributes, then wraps the composite cache in group access. One
 * SerializerAdapter is shared with the disk cache; it records serializer failures instead of
 * throwing them, and store and retrieve read and clear that record after each cache call. The
 * methods clear, close, getLocators, invalidate, retrieve and store are synchronized on the
 * instance, and store, retrieve and close are timed by per-cache meters.
 */
package com.ellelia.xtest.repository.impl.jcs;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.PerformanceMeterId;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.repository.api.IRepository;

import java.io.IOException;
import java.util.Set;

import org.apache.jcs.access.GroupCacheAccess;
import org.apache.jcs.access.exception.CacheException;
import org.apache.jcs.auxiliary.AuxiliaryCache;
import org.apache.jcs.auxiliary.disk.indexed.IndexedDiskCacheAttributes;
import org.apache.jcs.engine.CompositeCacheAttributes;
import org.apache.jcs.engine.ElementAttributes;
import org.apache.jcs.engine.behavior.IElementAttributes;
import org.apache.jcs.engine.behavior.IElementSerializer;
import org.apache.jcs.engine.control.CompositeCache;

/**
 * An implementation of {@link IRepository} that is backed by a JCS local disk cache.
 */
public class JcsRepository implements IRepository {

  ///////////////////////////////////////////////////////////////////////////////////
  // Members
  private final SynchronousIndexedDiskCache _diskCache;
  /**
   * Group view over the composite cache; every key lives in group _GROUP_NAME.
   */
  private final GroupCacheAccess _cache;
  /**
   * Shared with the disk cache, which serializes through it, so failures during disk reads and
   * writes end up recorded here.
   */
  private final SerializerAdapter _serializer;

  public static final int MIN_IN_MEMORY_SIZE = 0;

  /**
   * The single group used for all locators, which is why getLocators can list every stored key.
   */
  private static final String _GROUP_NAME = "all";

  private final PerformanceMeter _storeMeter;
  private final PerformanceMeter _retrieveMeter;
  private final PerformanceMeter _closeMeter;

  ///////////////////////////////////////////////////////////////////////////////////
  // Public API

  /**
   * Creates a repository with given preferences used for configuration.
   *
   * @param defaultPrefrences settings to be used by repository
   */
  public JcsRepository(JcsRepositoryPreferences defaultPrefrences) throws IOException {
    final CompositeCacheAttributes cat = new CompositeCacheAttributes();
    cat.setMaxObjects(defaultPrefrences.getInMemorySize());
    cat.setMemoryCacheName(defaultPrefrences.getMemoryCacheName());
    // 0 = swap pattern, 1 = update pattern
    cat.setDiskUsagePattern(defaultPrefrences.isUseDiskSwapPattern()
      ? (short) 0
      : (short) 1);
    cat.setCacheName(defaultPrefrences.getCacheName());

    // Spool on with remote and lateral off, so elements can go only to the local disk auxiliary.
    final ElementAttributes eattr = new ElementAttributes();
    eattr.setIsEternal(defaultPrefrences.isEternal());
    eattr.setIsSpool(true);
    eattr.setIsRemote(false);
    eattr.setIsLateral(false);

    final CompositeCache cc = new CompositeCache(defaultPrefrences.getCacheName(), cat, eattr);

    final IndexedDiskCacheAttributes dca = new IndexedDiskCacheAttributes();
    dca.setCacheName(defaultPrefrences.getCacheName());
    dca.setDiskPath(defaultPrefrences.getCacheDir());
    // The disk size in items becomes the disk cache's key limit.
    dca.setMaxKeySize(defaultPrefrences.getDiskSize());
    dca.setMaxPurgatorySize(defaultPrefrences.getPurgatorySize());

    // Built before the disk cache because the disk cache takes it as its element serializer.
    _serializer = new SerializerAdapter(defaultPrefrences.getSerializer());
    // Dispose timeout 0; the protected factory lets a subclass supply its own disk cache.
    _diskCache = createIndexedDiskCache(dca, _serializer, 0);
    cc.setAuxCaches(new AuxiliaryCache[] {_diskCache});

    _cache = new GroupCacheAccess(cc);
    _cache.getStatistics();

    // A serializer failure recorded during setup is logged and cleared here; left in place, it
    // would make the first store or retrieve throw.
    final Exception ex = _serializer.getException();
    if (ex != null) {
      Logger.getLogger().error(ex);
      _serializer.resetException();
    }

    // Meter ids read like "JcsRepository.store [cacheName]", one meter for each operation and
    // cache.
    _storeMeter = createPerformanceMeter(defaultPrefrences.getProfilerName(), defaultPrefrences.getCacheName(), "store");
    _retrieveMeter = createPerformanceMeter(defaultPrefrences.getProfilerName(), defaultPrefrences.getCacheName(), "retrieve");
    _closeMeter = createPerformanceMeter(defaultPrefrences.getProfilerName(), defaultPrefrences.getCacheName(), "close");
  }

  protected SynchronousIndexedDiskCache createIndexedDiskCache(IndexedDiskCacheAttributes cattr, IElementSerializer serializer, int disposeTimeout)
    throws IOException {
    return new SynchronousIndexedDiskCache(cattr, serializer, disposeTimeout);
  }

  protected SynchronousIndexedDiskCache getDiskCache() {
    return _diskCache;
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // IRepository API

  /**
   * {@inheritDoc}
   */
  public synchronized void clear() {
    try {
      _cache.clear();
    } catch (CacheException ex) {
      throw new JcsRepositoryException(ex);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void clearCaches() {
  }

  /**
   * <p>{@inheritDoc}</p>
   * <p>Note, that method uses the disk cache's fast dispose.</p>
   */
  public synchronized void close() {
    _closeMeter.start();
    try {
      try {
        // fastDispose acts only when the disk cache is alive and its queue is empty; its
        // IOException is logged so that _cache.dispose still runs.
        _diskCache.fastDispose();
      } catch (IOException ex) {
        Logger.getLogger().warn(ex);
      }
      _cache.dispose();
    } finally {
      _closeMeter.stop();
    }
  }

  /**
   * {@inheritDoc}
   * <p>Note, that method is not called in {@link #close()} method.</p>
   */
  public void flush() {
  }

  /**
   * {@inheritDoc}
   */
  public synchronized Set<Object> getLocators() {
    // Keys come back as stored, after fixLocator, so a locator "x:" is listed as "x:-".
    return _cache.getGroupKeys(_GROUP_NAME);
  }

  /**
   * {@inheritDoc}
   */
  public synchronized void invalidate(Object oLocator) {
    // Applies the same key mapping as store, so the entry that store wrote is the one removed.
    oLocator = fixLocator(oLocator);
    _cache.remove(oLocator, _GROUP_NAME);
  }

  /**
   * {@inheritDoc}
   * <p>Note, that method is not supported and does nothing.</p>
   */
  public void remove() {
  }

  /**
   * {@inheritDoc}
   */
  public synchronized Object retrieve(Object oLocator) {
    _retrieveMeter.start();
    try {
      oLocator = fixLocator(oLocator);
      // Null when the key is absent and also when deserialization failed; checkException tells the
      // two apart by throwing in the failure case.
      Object res = _cache.getFromGroup(oLocator, _GROUP_NAME);
      checkException();
      return res;
    } finally {
      _retrieveMeter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  public synchronized void store(Object oLocator, Object oObject) {
    _storeMeter.start();
    try {
      oLocator = fixLocator(oLocator);
      // The old value is removed first, so store(locator, null) deletes the entry and returns
      // without a put.
      _cache.remove(oLocator, _GROUP_NAME);
      if (null == oObject) {
        return;
      }
      // Default attributes with spool forced on, so the element may overflow to the disk cache.
      final IElementAttributes attr = _cache.getDefaultElementAttributes();
      attr.setIsSpool(true);
      _cache.putInGroup(oLocator, _GROUP_NAME, oObject, attr);
      checkException();
    } catch (CacheException ex) {
      throw new JcsRepositoryException(ex);
    } finally {
      _storeMeter.stop();
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // Utils

  private void checkException() {
    // The record is cleared before throwing, so each failure is raised only once.
    final Exception ex = _serializer.getException();
    if (ex != null) {
      _serializer.resetException();
      throw new JcsRepositoryException(ex);
    }
  }

  private static PerformanceMeter createPerformanceMeter(String sProfilerName, String cacheName, String methodName) {
    return Profiler.getProfiler(sProfilerName).getMeter(
      PerformanceMeterId.createId(JcsRepository.class, "JcsRepository." + methodName + " [" + cacheName + ']'));
  }

  /**
   * Example: "a:b:" becomes "a:b:-"; other strings and non-strings pass unchanged, so "x:" and
   * "x:-" address the same entry.
   */
  private final static Object fixLocator(Object oLocator) {
    if (oLocator instanceof String) {
      final String sLocator = (String)oLocator;
      if (sLocator.endsWith(":")) {
        return sLocator + "-"; // string locators must not end with ":"
      }
    }
    return oLocator;
  }
}
