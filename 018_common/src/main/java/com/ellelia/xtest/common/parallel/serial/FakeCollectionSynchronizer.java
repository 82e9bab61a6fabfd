/*
 * Supplies one shared ICollectionSynchronizer whose wrap methods all return the collection they
 * were given, unchanged, and whose state-change notification does nothing. JobsSerialWorker passes
 * this instance to each job's initialize call, so jobs run single-threaded get plain collections.
 */
package com.ellelia.xtest.common.parallel.serial;

import com.ellelia.xtest.common.parallel.ICollectionSynchronizer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * (WHAT) This implementation works without any synchronization.<br/>
 * (WHY) Enables simple switching between single- and multi-threaded mode.<br/>
 * (HOW) Serial implementation of synchronization interface.
 */
final class FakeCollectionSynchronizer implements ICollectionSynchronizer {
  /**
   * Created eagerly; the class has no fields besides this one, so a single instance serves every
   * caller.
   */
  private static final FakeCollectionSynchronizer INSTANCE = new FakeCollectionSynchronizer();

  static FakeCollectionSynchronizer getInstance() {
    return INSTANCE;
  }

  /**
   * Private, so getInstance is the only way to obtain an instance.
   */
  private FakeCollectionSynchronizer() {
  }

  @Override
  public void notifyStateChange() {
    // nothing to do
  }

  @Override
  public <T> Collection<T> synchronizedCollection( Collection<T> c ) {
    // Returns the same reference, adding no wrapper or locking; the other wrap methods do
    // likewise.
    return c;
  }

  @Override
  public <T> List<T> synchronizedList( List<T> list ) {
    return list;
  }

  @Override
  public <K, V> Map<K, V> synchronizedMap( Map<K, V> m ) {
    return m;
  }

  @Override
  public <T> Set<T> synchronizedSet( Set<T> s ) {
    return s;
  }

  @Override
  public <K, V> SortedMap<K, V> synchronizedSortedMap( SortedMap<K, V> m ) {
    return m;
  }

  @Override
  public <T> SortedSet<T> synchronizedSortedSet( SortedSet<T> s ) {
    return s;
  }
}
