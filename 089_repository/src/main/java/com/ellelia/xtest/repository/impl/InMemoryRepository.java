/*
 * Keeps objects in memory in a map keyed by locator; nothing is persisted, so flush does nothing,
 * and close, clear and remove all empty the map.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.common.collections.MaxSizeMap;
import com.ellelia.xtest.repository.api.IRepository;

import java.util.Map;
import java.util.Set;

public class InMemoryRepository<K> implements IRepository<K> {
  public InMemoryRepository( int maxSize ) {
    this( new MaxSizeMap( maxSize ) );
  }

  public InMemoryRepository( Map container ) {
    // Stores the given map itself, so changes made through either reference are seen by both.
    _repository = container;
  }

  public void store(Object object, Object element) {
    _repository.put( object, element );
  }

  public Object retrieve(Object object) {
    return _repository.get( object );
  }

  public void invalidate(Object object) {
    _repository.remove( object );
  }

  public void clearCaches() {
  }

  public void close() {
    _repository.clear();
  }

  public void clear() {
    _repository.clear();
  }
  
  public void remove() {
    close();
  }

  public void flush() {
    // ignore - not needed, this repository doesn't write to persistence
  }

  public Set<Object> getLocators() {
    // A live key set of the map, not a snapshot.
    return _repository.keySet();
  }
  
  private final Map _repository;
}
