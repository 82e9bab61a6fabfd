package com.ellelia.xtest.common.collections;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * MultiMap based on <code>LinkedHashMap</code>. This class delivers traversal order based on both keys and values.
 */
public class LinkedMultiMap< K, V > extends LinkedValuesMultiMap< K, V > {

	public LinkedMultiMap() { }
	
	public LinkedMultiMap( int initialCapacity ) {
		super( initialCapacity );
	}
	
	/**
	 * @see com.ellelia.xtest.common.collections.MultiMap#createMap(int)
	 */
	protected Map< K, Set< V > > createMap( int initialCapacity ) {
		// Insertion order is kept for keys, while the value sets keep order for values.
		return new LinkedHashMap( initialCapacity );
	}

	private static final long serialVersionUID = -7553502014497797410L;
}
