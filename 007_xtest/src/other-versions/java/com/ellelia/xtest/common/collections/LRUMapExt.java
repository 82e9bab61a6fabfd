package com.ellelia.xtest.common.collections;

import org.apache.commons.collections4.map.AbstractLinkedMap;
import org.apache.commons.collections4.map.LRUMap;

/**
 * {@link LRUMap} extension allowing for conditional prevention of removal of entries.
 */
class LRUMapExt extends LRUMap
{
  /**
   * Constructor.
   * 
   * @param maxSize
   *          see {@link LRUMap#getMaxSize()}.
   * @param scanUntilRemovable
   *          controls scanning order.
   * @param remover
   *          delegate to which querying LRU entry for removable feature. When null
   *          then standard removal is performed.
   */
  LRUMapExt( int maxSize,
             boolean scanUntilRemovable,
             CommonsCollectionsUtil.ILRURemover remover )
  {
    super( maxSize, scanUntilRemovable );
    _remover = remover;
  }

  /**
   * Called by LRUMap when the map is full; returning false keeps this entry, and
   * scanUntilRemovable decides whether older entries are tried next.
   */
  @Override
  protected boolean removeLRU( AbstractLinkedMap.LinkEntry entry )
  {
    // With no remover every least-recently-used entry may be evicted, just as in plain LRUMap.
    if( _remover == null ) {
      return true;
    }

    Object key = entry.getKey();
    Object value = entry.getValue();

    return _remover.removeLRU( key, value );
  }

  private CommonsCollectionsUtil.ILRURemover _remover = null;
}
