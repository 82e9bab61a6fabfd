/*
 * Keeps a two-way many-to-many relation between "first" and "second" objects. Each side is a list
 * of Entry objects, and each entry's BitSet marks the indexes of its partners in the other list.
 * Lookups binary-search a side with its comparator, so every change ends with refreshTable.
 * refreshTable re-sorts both lists, and on each swap it also swaps the matching bits in the other
 * list, so the links follow the entries that move. Removing an object clears its links but keeps
 * its entry in the list.
 */
package com.ellelia.xtest.common.containers;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Table implements IPairsTable {

	/**
	 * Sorted by _firstComparator after each public change. Bit i of an entry here means a link to
	 * index i of _secondElementEntries, and the same holds the other way for the second list.
	 */
	protected List<Entry> _firstElementEntries = new ArrayList<Entry>();
	protected List<Entry> _secondElementEntries = new ArrayList<Entry>();
	protected Comparator<Entry> _firstComparator = null;
	protected Comparator<Entry> _secondComparator = null;
	
	/**
	 * The object comparators are wrapped to compare Entry objects, so binary search and sorting
	 * only ever look at the wrapped objects.
	 */
	public Table( final Comparator<Object> firstComparator, final Comparator<Object> secondComparator ) {
		_firstComparator = constructEntryComparator( firstComparator );
		_secondComparator = constructEntryComparator( secondComparator );
	}

	/* (non-Javadoc)
	 * @see com.ellelia.xtest.common.containers.IPairsTable#removeAllByFirstObject(java.lang.Object)
	 */
	public void removeAllByFirstObject( final Object firstObject ) {
		// A negative result means the object was never added, and nothing is changed.
		final int firstElementIndex = Collections.binarySearch(
				_firstElementEntries, Entry.getEmptyForComparing( firstObject ), _firstComparator );
		if( firstElementIndex < 0 ) return;
		
		final BitSet bitSet = _firstElementEntries.get( firstElementIndex ).getBitSet();
		// Clears the matching bit in each partner first, so the two sides stay symmetric before
		// this entry's own bits are cleared.
		for( int i = bitSet.nextSetBit( 0 ); i >= 0; i = bitSet.nextSetBit( i+1 ) ) {
			final Entry secondElementEntry = _secondElementEntries.get( i );
			final BitSet bitSet2 = secondElementEntry.getBitSet();
			bitSet2.set( firstElementIndex, false );
		}
		bitSet.clear();
		// No index changes here, so this sort only re-establishes the order; it does not delete
		// anything.
		refreshTable();
	}

	/* (non-Javadoc)
	 * @see com.ellelia.xtest.common.containers.IPairsTable#removeAllBySecondObject(java.lang.Object)
	 */
	public void removeAllBySecondObject( final Object secondObject ) {
		final int secondElementIndex = Collections.binarySearch(
				_secondElementEntries, Entry.getEmptyForComparing( secondObject ), _secondComparator );
		if( secondElementIndex < 0 ) return;
		
		final BitSet bitSet = _secondElementEntries.get( secondElementIndex ).getBitSet();
		for( int i = bitSet.nextSetBit( 0 ); i >= 0; i = bitSet.nextSetBit( i+1 ) ) {
			final Entry firstElementEntry = _firstElementEntries.get( i );
			final BitSet bitSet2 = firstElementEntry.getBitSet();
			bitSet2.set( secondElementIndex, false );
		}
		bitSet.clear();
		refreshTable();
	}

	/* (non-Javadoc)
	 * @see com.ellelia.xtest.common.containers.IPairsTable#getPairsToFirstObject(java.lang.Object)
	 */
	public List getPairsToFirstObject( final Object firstObject ) {		
		return getPairsToObject( firstObject, _firstElementEntries, _firstComparator, _secondElementEntries );
	}

	/* (non-Javadoc)
	 * @see com.ellelia.xtest.common.containers.IPairsTable#getPairsToSecondObject(java.lang.Object)
	 */
	public List getPairsToSecondObject( final Object secondObject ) {
		return getPairsToObject( secondObject, _secondElementEntries, _secondComparator, _firstElementEntries );
	}
	
	private static List<Object> getPairsToObject( final Object primaryObj,
												  final List<Entry> primaryList,
												  final Comparator<Entry> primaryListComparator,
												  final List<Entry> secondaryList ) {
		
		final int objectIndex = Collections.binarySearch(
				primaryList, Entry.getEmptyForComparing( primaryObj ), primaryListComparator );
		// Returns the shared immutable empty list when the object is unknown, and a new mutable
		// list otherwise.
		if( objectIndex < 0 ) return Collections.emptyList();
		
		final BitSet bitSet = primaryList.get( objectIndex ).getBitSet();
		// bitSet.length() is the highest linked index plus one, which is an upper bound on the
		// number of partners.
		final List<Object> pairs = new ArrayList<Object>( bitSet.length() );
		for( int index = bitSet.nextSetBit( 0 );  index >= 0; index = bitSet.nextSetBit( index+1 ) ) {
			final Entry entry = secondaryList.get( index );
			pairs.add( entry.getObject() );
		}
		
		return pairs;
	}

	/* (non-Javadoc)
	 * @see com.ellelia.xtest.common.containers.IPairsTable#addPair(java.lang.Object, java.lang.Object)
	 */
	public void addPair( final Object firstObject, final Object secondObject ) {
		// Both searches use the lists while they are still sorted. A missing object is appended at
		// the end, where its index is known without searching again.
		int firstObjectsIndex = Collections.binarySearch(
				_firstElementEntries, Entry.getEmptyForComparing( firstObject ), _firstComparator );
		if( firstObjectsIndex < 0 ) { //not found
			_firstElementEntries.add( new Entry( firstObject ) );
			firstObjectsIndex = _firstElementEntries.size() -1;
		}
		
		int secondObjectsIndex = Collections.binarySearch(
				_secondElementEntries, Entry.getEmptyForComparing( secondObject ), _secondComparator );
		if( secondObjectsIndex < 0 ) { //not found
			_secondElementEntries.add( new Entry( secondObject ) );
			secondObjectsIndex = _secondElementEntries.size() - 1;
		}
		
		final Entry firstEntry = _firstElementEntries.get( firstObjectsIndex );
		// Sets the link on both sides. Adding an existing pair again only sets bits that are
		// already set.
		firstEntry.getBitSet().set( secondObjectsIndex );
		final Entry secondEntry = _secondElementEntries.get( secondObjectsIndex );
		secondEntry.getBitSet().set( firstObjectsIndex );
		
		// Example: a table holding first [b] and second [x] gets addPair(a, x). The object a is
		// appended at index 1, a's bit 0 and x's bit 1 are set, and then sorting moves a ahead of
		// b.
		refreshTable();
	}

	private void refreshTable() {
		QuickSorterAdapter sorterAdapter = new QuickSorterAdapter( QuickSorterAdapter.FIRST );
		sorterAdapter.run();
		sorterAdapter = new QuickSorterAdapter( QuickSorterAdapter.SECOND );
		sorterAdapter.run();
	}

	public boolean validateTable() {
		final int size = _firstElementEntries.size();
		final int secondElementEntriesSize = _secondElementEntries.size();
		for( int i=0; i<size; ++i ) {
			final Entry entry = _firstElementEntries.get( i );
			final BitSet bitSet = entry.getBitSet();
			for( int j=0; j<secondElementEntriesSize; ++j ) {
				final BitSet secondBitSet = _secondElementEntries.get( j ).getBitSet();
				// Checks that entry i of the first list links to j exactly when entry j of the
				// second list links to i. The cost grows with the product of the two list sizes.
				if( bitSet.get( j ) != secondBitSet.get( i ) ) return false;
			}
		}
		return true;
	}

	private static Comparator<Entry> constructEntryComparator( final Comparator<Object> objectComparator ) {
		return new Comparator<Entry>() {
			public int compare( final Entry obj1, final Entry obj2 ) {
				return objectComparator.compare( obj1.getObject(), obj2.getObject() );
			}			
		};
	}

	private static final class Entry {
		private final Object _object;
		private final BitSet _bitSet;
		
		private Entry( final Object object ) {
			_object= object;
			_bitSet = new BitSet();
		}
		
		private Object getObject() {
			return _object;
		}
		
		private BitSet getBitSet() {
			return _bitSet;
		}
		
		/**
		 * Builds a probe entry only for binary search; its empty BitSet is never read.
		 */
		public static Entry getEmptyForComparing( final Object object ) {
			final Entry entity = new Entry( object );
			return entity;
		}
	}

	/**
	 * Sorts one list and, through the swap hook, keeps the link bits in the opposite list
	 * consistent.
	 */
	private final class QuickSorterAdapter implements Runnable {
		static final int FIRST = 0;
		static final int SECOND = 1;
		private QuickSorter _sorter = null;
		private int _type = 0;
		
		private QuickSorterAdapter( final int type ) {
			List<Entry> sortedList = null;
			Comparator<Entry> comparator = null;
			if( type == FIRST ) {
				sortedList = Table.this._firstElementEntries;
				comparator = Table.this._firstComparator;
			} else {
				sortedList = Table.this._secondElementEntries;
				comparator = Table.this._secondComparator;
			}
			
			_type = type;
			// doSwap runs before super.swap, so the entries at i and j are read while still in
			// their old positions.
			_sorter = new QuickSorter( sortedList, comparator ) {
				protected void swap( final int i, final int j ) {
					doSwap( i, j );
					super.swap( i, j );
				}
			};
		}

		private void doSwap( final int i, final int j ) {
			List<Entry> elementEntries = null;
			if( _type == FIRST ) {
				elementEntries = Table.this._secondElementEntries;
			} else {
				elementEntries = Table.this._firstElementEntries;
			}
			
			// Each call walks the partners of the entry at one position and exchanges bits from
			// and to in each partner. A partner linked to both positions is swapped twice, which
			// leaves it unchanged, and that is correct because both of its bits are set.
			changeLinks( elementEntries, i, j );
			changeLinks( elementEntries, j, i );
		}
		
		private void changeLinks( final List<Entry> elementEntries, final int from, final int to ) {
			final Entry entry = (Entry)_sorter.getSortedList().get( from );
			final BitSet bitSet = entry.getBitSet();
			for( int ind = bitSet.nextSetBit( 0 );  ind >= 0;  ind = bitSet.nextSetBit( ind+1 ) ) {
				final Entry foundElementEntry = elementEntries.get( ind );
				final BitSet bitSet1 = foundElementEntry.getBitSet();
				final boolean bFrom = bitSet1.get( from );
				final boolean bTo = bitSet1.get( to );
				bitSet1.set( from, bTo );
				bitSet1.set( to, bFrom );
			}
		}
		
		public void run() {
			try {
				_sorter.run();
			} catch ( Throwable thr ) {
				Logger.getLogger().error( thr );
			}
		}
	}
	
}
