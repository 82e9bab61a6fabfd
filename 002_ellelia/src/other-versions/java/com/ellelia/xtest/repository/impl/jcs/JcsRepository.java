/*
 * Stores and retrieves objects by locator in a JCS composite cache. The cache keeps a configured
 * number of objects in memory, can spool elements to an indexed disk cache, and files every entry
 * under one group named "all". The public methods that touch the cache are synchronized on the
 * repository, and store, retrieve and close are timed by profiler meters named after the cache.
 * The cache does not throw serialization errors; the serializer adapter records them, and
 * checkException rethrows a recorded error after a store or retrieve.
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
 * JcsRepository implements a repository of serializable objects that may be
 * safely used by multiple threads.
 */
public class JcsRepository implements IRepository {

  private final SynchronousIndexedDiskCache _diskCache;
  private final GroupCacheAccess _cache;
  private final SerializerAdapter _serializer;

  public static final int MIN_IN_MEMORY_SIZE = 0;
  private static final String _GROUP_NAME = "all";

  private final PerformanceMeter _storeMeter;
  private final PerformanceMeter _retrieveMeter;
  private final PerformanceMeter _closeMeter;

  /**
   * Creates a <code>JcsRepository</code>
   * 
   * @param preferences
   *          an object that contains repository preferences
   */
  public JcsRepository( JcsRepositoryPreferences preferences ) throws IOException {
    CompositeCacheAttributes attributes = new CompositeCacheAttributes();

    attributes.setMaxObjects( preferences.getInMemorySize() );
    attributes.setMemoryCacheName( preferences.getMemoryCacheName() );
    // 0 = swap disk usage pattern, 1 = update disk usage pattern
    attributes.setDiskUsagePattern( preferences.isUseDiskSwapPattern()
        ? (short)0
        : (short)1 );
    attributes.setCacheName( preferences.getCacheName() );

    ElementAttributes elementAttributes = new ElementAttributes();
    elementAttributes.setIsEternal( preferences.isEternal() );
    // Spooling is on by default for elements, and store sets it again on each put.
    elementAttributes.setIsSpool( true );
    elementAttributes.setIsRemote( false );
    elementAttributes.setIsLateral( false );
    CompositeCache compositeCache = new CompositeCache( preferences.getCacheName(), attributes, elementAttributes );

    IndexedDiskCacheAttributes auxAttributes = new IndexedDiskCacheAttributes();
    auxAttributes.setCacheName( preferences.getCacheName() );
    auxAttributes.setDiskPath( preferences.getCacheDir() );
    auxAttributes.setMaxKeySize( preferences.getDiskSize() );
    auxAttributes.setMaxPurgatorySize( preferences.getPurgatorySize() );

    _serializer = new SerializerAdapter( preferences.getSerializer() );

    // create a combined cache for a "database"

    _diskCache = createIndexedDiskCache( auxAttributes, _serializer, 0 );

    // The disk cache is the only auxiliary of the composite cache, so spooled elements can go
    // nowhere else.
    compositeCache.setAuxCaches( new AuxiliaryCache[] { _diskCache } );
    _cache = new GroupCacheAccess( compositeCache );

    _cache.getStatistics();
    _storeMeter = createPerformanceMeter( preferences.getProfilerName(), preferences.getCacheName(), "store" );
    _retrieveMeter = createPerformanceMeter( preferences.getProfilerName(), preferences.getCacheName(), "retrieve" );
    _closeMeter = createPerformanceMeter( preferences.getProfilerName(), preferences.getCacheName(), "close" );
  }

  /**
   * Overridable factory, called once from the constructor. A subclass override therefore runs
   * before that subclass's own field initialisers have run.
   */
  protected SynchronousIndexedDiskCache createIndexedDiskCache( IndexedDiskCacheAttributes auxAttributes,
      IElementSerializer serializer, int disposeTimeout ) throws IOException {
    return new SynchronousIndexedDiskCache( auxAttributes, serializer, disposeTimeout );
  }

  protected SynchronousIndexedDiskCache getDiskCache() {
    return _diskCache;
  }

  public synchronized void clear() {
    try {
      _cache.clear();
    } catch( CacheException ex ) {
      throw new JcsRepositoryException( ex );
    }
  }

  public void clearCaches() {
    // do nothing
  }

  /**
   * The disk cache is disposed first through fastDispose. An IOException there is only logged, so
   * the composite cache is still disposed, and the meter stops even if disposal throws.
   */
  public synchronized void close() {
    _closeMeter.start();
    try {
      try {
        _diskCache.fastDispose();
      } catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
      _cache.dispose();
    } finally {
      _closeMeter.stop();
    }
  }

  public void flush() {
    // do nothing
  }

  /**
   * The keys of the single group are every stored locator, in their form after fixLocator.
   */
  public synchronized Set<Object> getLocators() {
    return _cache.getGroupKeys( _GROUP_NAME );
  }

  public synchronized void invalidate( Object locator ) {
    // invalidate, retrieve and store normalise locators the same way, so a string locator always
    // reaches the same entry.
    locator = fixLocator( locator );
    _cache.remove( locator, _GROUP_NAME );
  }

  public void remove() {
    // do nothing
  }

  public synchronized Object retrieve( Object locator ) {
    _retrieveMeter.start();
    try {
      locator = fixLocator( locator );
      // A missing locator yields null. checkException then throws any error the serializer
      // recorded during this read instead of returning the result.
      Object result = _cache.getFromGroup( locator, _GROUP_NAME );
      checkException();

      return result;
    } finally {
      _retrieveMeter.stop();
    }
  }

  public synchronized void store( Object locator, Object object ) {
    _storeMeter.start();
    try {
      locator = fixLocator( locator );
      // Any previous entry is removed first, so storing null acts as a delete and returns without
      // putting anything.
      _cache.remove( locator, _GROUP_NAME );
      if( object == null ) {
        return;
      }
      IElementAttributes elementAttributes = _cache.getDefaultElementAttributes();
      elementAttributes.setIsSpool( true );
      _cache.putInGroup( locator, _GROUP_NAME, object, elementAttributes );
      // An error the serializer recorded while this put was handled is rethrown here as a
      // JcsRepositoryException.
      checkException();
    } catch( CacheException ex ) {
      throw new JcsRepositoryException( ex );
    } finally {
      _storeMeter.stop();
    }
  }

  private void checkException() {
    // The recorded exception is reset before throwing, so each failure is reported once and does
    // not fail the next call.
    Exception exception = _serializer.getException();
    if( exception != null ) {
      _serializer.resetException();
      throw new JcsRepositoryException( exception );
    }
  }

  /**
   * The meter id joins the method and cache name; for the store meter of a cache "c" it reads
   * "JcsRepository.store [c]".
   */
  private static PerformanceMeter createPerformanceMeter( String sProfilerName, String cacheName, String methodName ) {
    Profiler p = Profiler.getProfiler( sProfilerName );
    return p.getMeter( PerformanceMeterId.createId( JcsRepository.class,
        "JcsRepository." + methodName + " [" + cacheName + ']' ) );
  }

  private static Object fixLocator( Object locator ) {
    // A string ending in ":" gets "-" appended, so "a:" is used as "a:-". Other strings and
    // non-string locators pass through unchanged.
    if( locator instanceof String ) {
      String stringLocator = (String)locator;
      if( stringLocator.endsWith( ":" ) ) {
        return stringLocator + "-";
      }
    }
    return locator;
  }

}
