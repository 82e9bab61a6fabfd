package com.ellelia.xtest.common.collections;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

import org.apache.commons.collections4.map.AbstractLinkedMap;
import org.apache.commons.collections4.map.LRUMap;

/**
 * Implementation of LRU Map adjustable with remover.
 */
class LRUMapExt extends LRUMap {

  /**
   * Creates an LRUMap.
   * 
   * @param maxSize maximum number of elements allowed in cache, if LRU remover rejects last element do not delete it 
   * @param scanUntilRemovable scan until a removeable entry is found
   */
  LRUMapExt( int maxSize, boolean scanUntilRemovable, CommonsCollectionsUtil.ILRURemover lruRemover ) {
    // When scanning is enabled, the parent keeps looking for an entry the remover accepts.
    super( maxSize, scanUntilRemovable );
    _remover = lruRemover;
  }
  
  /** 
   * Delegated removal
   */
  protected boolean removeLRU( AbstractLinkedMap.LinkEntry entry ) {
    // With no remover this acts as a plain LRU map.
    if ( _remover == null ) {
      return true;
    }
    else {
      Object key = entry.getKey();
      Object value = entry.getValue();
      // Returning false keeps this entry; without scanning, the map may then grow past its maximum
      // size.
      return _remover.removeLRU( key, value );
    }
  }
  
  // Disables deserialization of this class.
  @SuppressWarnings("nls")
  private void readObject( ObjectInputStream in ) throws IOException  {
    throw new NotSerializableException( getClass().getName() );
  }
  
  private CommonsCollectionsUtil.ILRURemover _remover = null;
  private static final long serialVersionUID = 1L;
}
