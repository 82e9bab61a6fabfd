package com.ellelia.xtest.common.collections;

import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;

/**
 * <code>LRUMap</code> version capable of invoking custom user defined action during eviction of an entry.
 */
class LRUMapExt extends LRUMap {
  
  private CommonsCollectionsUtil.ILRURemover _remover = null;

  /**
   * Creates the lru map with the given capacity.
   * @param maxSize maximum map capacity
   * @param scanUntilRemovable see <tt>LRUMap</tt> documentation
   * @param remover action invoked when an entry is about to be evicted, may be <code>null</code>
   * @see LRUMap
   */
  LRUMapExt(int maxSize, boolean scanUntilRemovable, CommonsCollectionsUtil.ILRURemover remover){
    super(maxSize, scanUntilRemovable);
    _remover = remover;
  }

  /**
   * Returning false keeps the entry; whether another entry is then tried depends on
   * scanUntilRemovable.
   */
  protected boolean removeLRU(AbstractLinkedMap.LinkEntry entry){
    // With no remover every least recently used entry may be evicted.
    if (_remover == null) return true;
    Object key = entry.getKey();
    Object value = entry.getValue();
    return _remover.removeLRU(key, value);
  }

}
