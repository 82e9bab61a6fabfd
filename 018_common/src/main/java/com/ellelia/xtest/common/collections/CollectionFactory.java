package com.ellelia.xtest.common.collections;

import java.util.Map;
import java.util.Set;

/**
 * Utility base class responsible for creating new Collections.
 */
public abstract class CollectionFactory {

	/**
	 * Default size of the per-key value sets created by multi maps from this factory.
	 */
	public final static int INITIAL_CAPACITY = 11;
	
	/**
   * @see java.util.HashSet#HashSet()
   */  
	public abstract <T> Set<T> createSet( int initialCapacity );
	
	/** Creates new <code>Map</code>. */
	public abstract < K, V > Map< K, V > createMap( int elementsCount );
	
	/** Creates a new multi map backed by a map created with the given capacity. */
	@SuppressWarnings("unchecked") 
  public <K,V> MultiMap<K,V> createMultiMap( int totalCapacity ) {
	  // The backing map is sized for the total number of keys expected.
	  return new MultiMapImpl( createMap( totalCapacity ) );
	}
  
	/** MultiMap implementation with increased visibility of constructor. */
  @SuppressWarnings("unchecked") 
  private final class MultiMapImpl< K, V > extends MultiMap< K, V > {

    private MultiMapImpl( Map map ) {    
	    super( map );
    }

    public Set< V > createSet() {
	    // The value sets are created by the enclosing factory, so the factory decides their type.
	    return CollectionFactory.this.createSet( INITIAL_CAPACITY );
    }

    private static final long serialVersionUID = 6452124333628602415L;
  }
  
}
