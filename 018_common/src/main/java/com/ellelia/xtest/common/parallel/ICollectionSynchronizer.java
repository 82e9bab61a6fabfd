package com.ellelia.xtest.common.parallel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * IParallelJob implementations should only allow modifications to their collections by creating these
 * collections using the methods in this interface.
 * 
 */
public interface ICollectionSynchronizer {

  /**
   * Indicate to the parallel work place that an internal state of an {@link IParallelJob} instance
   * changed and that instance should be scheduled for execution.
   */
  public void notifyStateChange();

  /**
   * Each method returns a view; the job must keep using the returned instance and not the
   * argument.
   */
  public <T> Collection<T> synchronizedCollection(Collection<T> coll);

  public <T> Set<T> synchronizedSet(Set<T> s);

  public <T> SortedSet<T> synchronizedSortedSet(SortedSet<T> s);

  public <T> List<T> synchronizedList(List<T> list);

  public <K, V> Map<K, V> synchronizedMap(Map<K, V> m);

  public <K, V> SortedMap<K, V> synchronizedSortedMap(SortedMap<K, V> m);

}
