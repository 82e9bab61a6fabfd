/*
 * A Map that adds lookup from a value back to its key, and rebinding of that key to a new value.
 */
package com.ellelia.xtest.common.collections;

import java.util.Map;

public interface IBidirectionalMap11<K,V> extends Map<K,V> {

  K getKey( V value );

  void remapKey( V oldValue, V newValue );
}
