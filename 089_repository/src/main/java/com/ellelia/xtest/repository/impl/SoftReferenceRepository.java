package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IRepository;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The soft reference repository to retrieve objects on the fly.
 * 
 */
public class SoftReferenceRepository implements IRepository {

  /**
   * Creates a repository object.
   * @param inMemoryCache cache of soft references to objects
   * @param persistentRepository repository to use to retrieve missing (garbage
   *          collected) objects
   */
  public SoftReferenceRepository( Map<Object, SoftReference<Object>> inMemoryCache,
    IRepository persistentRepository ) {
    _inMemoryCache = inMemoryCache;
    _persistentRepository = persistentRepository;
  }

  /**
   * Creates a repository object.
   * @param persistentRepository repository to use to retrieve missing (garbage
   *          collected) objects
   * @see #SoftReferenceRepository(Map, IRepository)
   */
  public SoftReferenceRepository( IRepository persistentRepository ) {
    this( new ConcurrentHashMap<Object, SoftReference<Object>>(), persistentRepository );
  }

  public void store( Object locator, Object object ) {
    // The cached copy is soft, so the collector may reclaim it; the persistent repository keeps
    // the durable copy.
    _inMemoryCache.put( locator, new SoftReference<Object>( object ) );
    _persistentRepository.store( locator, object );
  }

  public Object retrieve( Object locator ) {
    SoftReference<Object> softReference = _inMemoryCache.get( locator );
    // A reference whose object was collected counts as a miss and falls through to the persistent
    // repository.
    if( softReference != null ) {
      Object object = softReference.get();
      if( object != null ) {
        return object;
      }
    }
    Object object = _persistentRepository.retrieve( locator );
    // A null result is not cached, so each later lookup of a missing locator goes to the
    // persistent repository again.
    if( object != null ) {
      _inMemoryCache.put( locator, new SoftReference<Object>( object ) );
    }
    return object;
  }

  public void invalidate( Object locator ) {
    _inMemoryCache.remove( locator );
    _persistentRepository.invalidate( locator );
  }

  public void clearCaches() {}

  /**
   * Drops the cached references before closing the persistent repository.
   */
  public void close() {
    _inMemoryCache.clear();
    _persistentRepository.close();
  }

  public void clear() {
    _inMemoryCache.clear();
    _persistentRepository.clear();
  }

  public void flush() {
    _persistentRepository.flush();
  }

  public void remove() {}

  /**
   * Locators come only from the persistent repository, which holds every stored object.
   */
  public Set<Object> getLocators() {
    return _persistentRepository.getLocators();
  }

  private final Map<Object, SoftReference<Object>> _inMemoryCache;
  private final IRepository _persistentRepository;
}
