package com.ellelia.xtest.common.collections;

import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.AbstractReferenceMap;
import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.collections4.map.ReferenceMap;
import org.apache.commons.collections4.set.MapBackedSet;

/**
 * Utilities for special containers
 */
public final class CommonsCollectionsUtil {

  /**
   * Decides whether the least recently used entry may be removed from an LRU map.
   */
  public static interface ILRURemover {
    /**
     * Return true to let the entry be evicted, false to keep it.
     */
    boolean removeLRU( Object key, Object value );
  }

  /** Prevents from instantiating */
  private CommonsCollectionsUtil() {
    // empty
  }

  /** Creates a set backed by the given map. */
  @SuppressWarnings("unchecked")
  public static Set createMapBackedSet( Map map ) {
    // Changes to the set are stored in the given map, and changes to that map show in the set.
    return MapBackedSet.mapBackedSet( map );
  }

  /** Creates an LRU map with given maximum size. */
  @SuppressWarnings("unchecked")
  public static Map createLRUMap( int maxSize ) {
    return new LRUMap( maxSize );
  }

  /** Creates an LRU map with given maximum size and load factor. */
  @SuppressWarnings("unchecked")
  public static Map createLRUMap( int maxSize, float loadFactor ) {
    return new LRUMap( maxSize, loadFactor );
  }

  /** Creates an LRU map whose removals are decided by the given remover. */
  @SuppressWarnings("unchecked")
  public static Map createLRUMap( int maxSize, boolean scanUntilRemovable, ILRURemover lruRemover ) {
    // A null remover allows every eviction.
    return new LRUMapExt( maxSize, scanUntilRemovable, lruRemover );
  }

  /** Creates a reference map with given key and value reference types. */
  @SuppressWarnings("unchecked")
  public static Map createReferenceMap( int keyType, int valueType ) {
    return new ReferenceMap( resolveReferenceType( keyType ), resolveReferenceType( valueType ) );
  }

  public static AbstractReferenceMap.ReferenceStrength resolveReferenceType( int type ) {
    // Maps the integer constants below back to reference strengths; pass one of them.
    return AbstractReferenceMap.ReferenceStrength.resolve( type );
  }

  // REFERENCE MAP CONSTS

  public static final int MAP_TYPE_HARD = AbstractReferenceMap.ReferenceStrength.HARD.value;
  /**
   * Use these values as the key and value type arguments of the reference map factory.
   */
  public static final int MAP_TYPE_WEAK = AbstractReferenceMap.ReferenceStrength.WEAK.value;

}
