/*
 * A Map where many keys may share one value. It adds reading, rebinding and removing all keys of a
 * value.
 */
package com.ellelia.xtest.common.collections;

import java.util.Map;
import java.util.Set;

public interface IBidirectionalMapN1<K,V> extends Map<K,V> {

  Set<K> getKeys( V value );

  Set<K> remapKeys( V oldValue, V newValue );

  Set<K> removeKeys( V value );

}
