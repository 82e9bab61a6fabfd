package com.ellelia.xtest.common.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * WeakPool is implemented as a Hashtable designed to use a HashCodeable's internal
 * hash key for fast data access. 
 * WeakPool is perfect for holding a collection of HashCodeable instances that are 
 * referenced across different data structures, and where additional memory usage for
 * a full pool is a valid design consideration. For example, suppose a Paths data 
 * structure is managed as a tree, but also needs to be iterated through as a list, 
 * required more than one copy of each point in the tree. The Paths instance could be
 * implemented where a list and a tree each reference the point objects, but wherever an add
 * occurs, an attempt is made to first resolve the same point instance if it already exists
 * in any data structure referencing that particular point.
 * <P>
 * WeakPool is fundamentally a set of unique objects, but it also indexes those objects impilcitly
 * as key value pairs, as all objects in the entry key slots are considered equal to one another.
 * Entries and entry keys are very weakly referenced so as to ensure objects that are no longer 
 * used are not guaranteed to remain in contained in the set. Entries are indexed with respect to 
 * their <code>UUnique.hashCode()</code> data.
 * @category Deprecated
 */
@Deprecated
public final class WeakPool<T>
{
	/**
	 *  The default initial capacity - MUST be a power of two
	 */
	private static final int DEFAULT_INITIAL_CAPACITY = 16;

	/**
	 * The maximum capacity.
	 * MUST be a power of two <= 1<<30.
	 */
	private static final int MAXIMUM_CAPACITY = 1 << 30;

	/**
	 * The load factor used when none specified in constructor.
	 */
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private Entry<T>[] _aEntries   = null;
	private int        _size       = 0;
	private int        _threshold  = 0;
	private final float _loadFactor;
	private ReferenceQueue<T> _queue = null;

	/**
	 * Constructs an empty <tt>WeakPool</tt> with the default initial
	 * capacity (16) and the default load factor (0.75).
	 */
	public WeakPool()
	{
		_loadFactor = DEFAULT_LOAD_FACTOR;
		clear();
	}

	@SuppressWarnings( "unchecked" )
	public void clear()
	{
		_size = 0;
		// A fresh queue is created so references from the discarded table are never polled against
		// the new one.
		_queue = new ReferenceQueue<T>();
		// Threshold starts at the full capacity (16), not 16*0.75, so the first resize happens at
		// 16 entries; later thresholds use the load factor.
		_threshold = DEFAULT_INITIAL_CAPACITY;
		_aEntries = new Entry[DEFAULT_INITIAL_CAPACITY];
	}
	
	/**
	 * Adds the HashCodeable key to the pool, and if the instance is not equal to
	 * any other entry already in the pool based on <code>UUnique.equals(key, other)</code>, 
	 * then the key becomes a singleton entry within the pool. The singleton entry maintained 
	 * by the pool is returned by this method. If key is null, it isn't added to the pool
	 * and a null value is returned.
	 * @param key The instance being added to the pool.
	 */
	public T add( T key )
	{
		if ( key==null ) {
			return null;
		}
		// The pool matches by UUnique.hashCode and UUnique.equals, so two distinct IUnique
		// instances with equal hash entities collapse to the first one added.
		int h = hash( UUnique.hashCode( key ) );
		Entry<T>[] aEntries = getEntries();
		int i = indexFor( h, aEntries.length );
		for ( Entry<T> e = aEntries[i]; e != null; e = e._next ) {
			if ( h == e._hash ) {
				// The referent may have been collected since the queue was polled; a null then
				// fails UUnique.equals and the scan goes on.
				T o = e.get();
		    if ( UUnique.equals( key, o ) ) {
		    	// don't add a value already in the pool - instead return ref to existing instance
					return o;
				}
			}
		}
		// add a new value with no existing matching unique instances
		aEntries[i] = new Entry<T>( key, _queue, h, aEntries[i] );
		if ( ++_size >= _threshold ) {
			resize( 2 * aEntries.length );
		}
		return key; // return newly added instance
	}
	
  /**
   * Expunges stale entries from the table.
   */
	private void expungeStaleEntries()
	{
		for ( Object o; (o=_queue.poll()) != null;  ) {
			@SuppressWarnings( "unchecked" )
			Entry<T> e = (Entry<T>)o;
			// Entries cache their hash because the collected key can no longer be rehashed to find
			// its bucket.
			int h = e._hash;
			int i = indexFor( h, _aEntries.length );

			Entry<T> prev = _aEntries[i];
			Entry<T> next;
			for ( Entry<T> p = prev; p != null; p = next ) {
				next = p._next;
				if ( p == e ) {
					// Unlinking works for both a bucket head and an interior entry; break stops
					// after one match since an entry appears once.
					if ( prev == e ) {
						_aEntries[i] = next;
					} else {
						prev._next = next;
					}
					e._next = null; // Help GC
					_size--;
					break;
				}
				prev = p;
			}
		}
	}

	/**
	 * Returns a table of the elements contained herein, ensuring
	 * that dead references have been removed.
	 */
	private Entry<T>[] getEntries()
	{
		expungeStaleEntries();
		return _aEntries;
	}
	
  /**
   * Rehashes the contents of this map into a new array with a
   * larger capacity.  This method is called automatically when the
   * number of keys in this map reaches its threshold.
   *
   * If current capacity is MAXIMUM_CAPACITY, this method does not
   * resize the map, but sets threshold to Integer.MAX_VALUE.
   * This has the effect of preventing future calls.
   *
   * @param newCapacity the new capacity, MUST be a power of two;
   *        must be greater than current capacity unless current
   *        capacity is MAXIMUM_CAPACITY (in which case value
   *        is irrelevant).
   */
	@SuppressWarnings( "unchecked" )
	private void resize( int newCapacity )
	{
		// Purging first lets transfer skip collected entries and keeps _size current.
		Entry<T>[] aOldEntries = getEntries();
		int oldCapacity = aOldEntries.length;
		if ( oldCapacity == MAXIMUM_CAPACITY ) {
			_threshold = Integer.MAX_VALUE;
			return;
		}

		Entry<T>[] aNewEntries = new Entry[newCapacity];
		transfer( aOldEntries, aNewEntries );
		_aEntries = aNewEntries;

		/*
		 * If ignoring null elements and processing ref queue caused massive
		 * shrinkage, then restore old table.  This should be rare, but avoids
		 * unbounded expansion of garbage-filled tables.
		 */
		if ( _size >= _threshold / 2 ) {
			_threshold = (int)(newCapacity * _loadFactor);
		} else {
			expungeStaleEntries();
			// Moves live entries back into the old, now emptied array; transfer clears each source
			// slot as it goes.
			transfer( aNewEntries, aOldEntries );
			_aEntries = aOldEntries;
		}
	}
	
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	private void transfer( Entry[] aSrc, Entry[] aDest )
	{
		int destLength = aDest.length;
		for ( int j = 0; j < aSrc.length; j++ ) {
			Entry e = aSrc[j];
			aSrc[j] = null;
			while ( e != null ) {
				Entry next = e._next;
				Object key = e.get();
				// A cleared referent is dropped during the move and _size decreases, so _size
				// stays correct after rehashing.
				if ( key == null ) {
					e._next = null;  // Help GC
					_size--;
				} else {
					int i = indexFor( e._hash, destLength );
					e._next = aDest[i];
					aDest[i] = e;
				}
				e = next;
			}
		}
	}

	/**
	 * Applies a supplemental hash function to a given hashCode, which defends
	 * against poor quality hash functions.  This is critical because the pool
	 * uses power-of-two length hash tables, that otherwise encounter collisions
	 * for hashCodes that do not differ in lower bits.
	 */
	private static int hash( int h )
	{
		// Spreads high bits into the low bits because indexFor keeps only the low bits of the
		// hash.
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}
	
	/**
	 * Returns index for hash code h.
	 */
	private static int indexFor( int h, int length )
	{
		// Valid only because table lengths are powers of two: length 16 keeps the low 4 bits, so
		// hash 0x35 maps to 5.
		return h & (length-1);
	}
	
	/**
	 * The entries in this hash table extend WeakReference, using its main ref
	 * field as the key, so Objects weakly reference their HashCodeable instances
	 * and check that the stored instances are still in the available set upon
	 * each operation.
	 */
	private static class Entry<T> extends WeakReference<T> {
		private final int  _hash;      // supplemental hash of the instance's hashcode
		private Entry<T>  _next;      // Next entry in the bucket.

    /**
     * Creates new HashCodeable Entry.
     */
    Entry( T key,
    				ReferenceQueue<T> queue,
    				int hash, Entry<T> next )
    {
       super( key, queue );
       _hash           = hash;
       _next           = next;
    }
	}
}
