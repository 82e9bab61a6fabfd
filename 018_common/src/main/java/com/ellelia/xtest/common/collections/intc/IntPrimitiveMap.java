package com.ellelia.xtest.common.collections.intc;

import com.ellelia.xtest.common.math.NumberUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An {@link IntMap} which uses primitive <code>int</code> keys for its storage.
 * <p>
 * Based on the implementation of {@link java.util.HashMap}, with <code>int</code> keys instead of objects.
 * <p>
 * The intent of this class is to store <code>int</code> keys without incurring the
 * overhead of the Object class.
 */
public final class IntPrimitiveMap extends AbstractIntMap implements Cloneable, Serializable
{

  /** The default initial capacity - MUST be a power of two. */
  static final int DEFAULT_INITIAL_CAPACITY = 16;

  /** The maximum capacity, used if a higher value is implicitly specified
   *   by either of the constructors with arguments.
   *   MUST be a power of two <= 1<<30. */
  static final int MAXIMUM_CAPACITY = 1 << 30;

  /** The load factor used when none specified in constructor. */
  static final float DEFAULT_LOAD_FACTOR = 0.75f;

  /** The table, resized as necessary. Length MUST Always be a power of two. */
  transient Entry[] _table;

  /** The number of key-value mappings contained in this map. */
  transient int _size = 0;

  /** The next size value at which to resize (capacity * _loadFactor). */
  private int _threshold;

  /** The load factor for the hash table.
   *
   * @serial
   */
  final float _loadFactor;

  /**
   * The number of times this HashMap has been structurally modified
   * Structural modifications are those that change the number of mappings in
   * the HashMap or otherwise modify its internal structure (e.g.,
   * rehash).  This field is used to make iterators on Collection-views of
   * the HashMap fail-fast.  (See ConcurrentModificationException).
   */
  /*package*/transient volatile int _modCount = 0;

  /** Constructs an empty <tt>HashMap</tt> with the specified initial capacity and load factor.
   * @param initialCapacity the initial capacity
   * @param loadFactor      the load factor
   * @throws IllegalArgumentException if the initial capacity is negative or the load factor is nonpositive.
   */
  public IntPrimitiveMap( final int initialCapacity, final float loadFactor )
  {
    if( initialCapacity < 0 ) {
      throw new IllegalArgumentException( "Illegal initial capacity: " + initialCapacity );
    }
    int capacity = initialCapacity;
    if( capacity > MAXIMUM_CAPACITY ) {
      capacity = MAXIMUM_CAPACITY;
    }
    if( loadFactor <= 0 || Float.isNaN( loadFactor ) ) {
      throw new IllegalArgumentException( "Illegal load factor: " + loadFactor );
    }

    // Find a power of 2 >= initialCapacity
    int cap = 1;
    // Rounds up to a power of two so indexFor can mask instead of taking a modulus; a capacity of
    // 0 leaves cap at 1.
    while( cap < capacity ) {
      cap <<= 1;
    }

    _loadFactor = loadFactor;
    // Threshold is the size at which the table doubles, e.g. cap 16 with factor 0.75 gives 12.
    _threshold = NumberUtil.trunc( cap * _loadFactor );
    _table = new Entry[cap];
  }

  /** Constructs an empty <tt>HashMap</tt> with the specified initial capacity and the default load factor (0.75).
   *  @param initialCapacity the initial capacity.
   *  @throws IllegalArgumentException if the initial capacity is negative.
   */
  public IntPrimitiveMap( final int initialCapacity )
  {
    this( initialCapacity, DEFAULT_LOAD_FACTOR );
  }

  /** Constructs an empty <tt>HashMap</tt> with the default initial capacity (16) and the default load factor (0.75). */
  public IntPrimitiveMap()
  {
    _loadFactor = DEFAULT_LOAD_FACTOR;
    // This constructor sets the threshold to the full capacity of 16, not 16 * 0.75 = 12, so the
    // default map first grows later than the other constructors do.
    _threshold = DEFAULT_INITIAL_CAPACITY;
    _table = new Entry[DEFAULT_INITIAL_CAPACITY];
  }

  /** Constructs a new <tt>HashMap</tt> with the same mappings as the specified <tt>Map</tt>.  The <tt>HashMap</tt> is created with default load factor (0.75) and an initial capacity sufficient to
          * hold the mappings in the specified <tt>Map</tt>.
          * @param m the map whose mappings are to be placed in this map.
          * @throws NullPointerException if the specified map is null.
          */
  public IntPrimitiveMap( final IntMap m )
  {
    // Sized so all of m fits without a resize, e.g. 30 entries give 30 / 0.75 + 1 = 41, rounded up
    // to 64 buckets; never below 16.
    this( Math.max( NumberUtil.trunc( m.size() / DEFAULT_LOAD_FACTOR + 1 ), DEFAULT_INITIAL_CAPACITY ),
          DEFAULT_LOAD_FACTOR );
    putAllForCreate( m );
  }

  static final Object NULL_KEY = new Object();

  /**
   * Returns index for key k.
   */
  private static int indexFor( final int k, final int length )
  {
    // Keeps only the low bits of the key, which is valid only because length is a power of two;
    // e.g. key 37 in 16 buckets goes to slot 5. Negative keys also land in range because the mask
    // clears the sign bit.
    return k & (length - 1);
  }

  /** @return the number of key-value mappings in this map. */
  @Override
  public int size()
  {
    return _size;
  }

  /** @return <tt>true</tt> if this map contains no key-value mappings. */
  @Override
  public boolean isEmpty()
  {
    return _size == 0;
  }

  /**
   * Returns the value to which the specified key is mapped, or {@code null} if this map contains no mapping for the key.
   * <p>
   * More formally, if this map contains a mapping from a key {@code k} to a value {@code v} such that {@code key == k}, then this method returns {@code v}; otherwise it returns
   * {@code null}. (There can be at most one such mapping.)
   * <p>
   * A return value of {@code null} does not <i>necessarily</i> indicate that the map contains no mapping for the key; it's also possible that the map explicitly maps the key to {@code null}. The
   * {@link #containsKey} operation may be used to distinguish these two cases.
   *
   * @see #put(int, Object)
   */
  @Override
  public Object get( final int key )
  {
    final int i = indexFor( key, _table.length );
    Entry e = _table[i];
    while( true ) {
      if( e == null ) {
        // e is null here, so this returns null for an absent key.
        return e;
      }
      if( key == e._key ) {
        return e._value;
      }
      e = e._next;
    }
  }

  /**
   * Returns <tt>true</tt> if this map contains a mapping for the specified key.
   *
   * @param key The key whose presence in this map is to be tested
   *
   * @return <tt>true</tt> if this map contains a mapping for the specified key.
   */
  @Override
  public boolean containsKey( final int key )
  {
    final int i = indexFor( key, _table.length );
    Entry e = _table[i];
    while( e != null ) {
      if( key == e._key ) {
        return true;
      }
      e = e._next;
    }
    return false;
  }

  /**
   * Returns the entry associated with the specified key in the HashMap. Returns null if the HashMap contains no mapping for the key.
   */
  Entry getEntry( final int key )
  {
    final int i = indexFor( key, _table.length );
    Entry e = _table[i];
    while( e != null && e._key != key ) {
      e = e._next;
    }
    return e;
  }

  /**
   * Associates the specified value with the specified key in this map. If the map previously contained a mapping for the key, the old value is replaced.
   *
   * @param key   key with which the specified value is to be associated
   * @param value value to be associated with the specified key
   *
   * @return the previous value associated with <tt>key</tt>, or <tt>null</tt> if there was no mapping for <tt>key</tt>. (A <tt>null</tt> return can also indicate that the map previously associated
   * <tt>null</tt> with <tt>key</tt>.)
   *
   * @see #get(int)
   */
  public Object put( final int key, final Object value )
  {
    final int targetIndex = indexFor( key, _table.length );

    Entry entry = _table[targetIndex];
    while( entry != null ) {
      if( key == entry._key ) {
        final Object oldValue = entry._value;
        entry._value = value;
        // Overwriting a value is not a structural change, so _modCount is left alone and live
        // iterators stay valid.
        entry.recordAccess( this );
        return oldValue;
      }
      entry = entry._next;
    }

    // Counted before insertion so iterators fail fast on the next step after a new key.
    _modCount++;
    addEntry( key, value, targetIndex );
    return null;
  }

  /**
   * This method is used instead of put by constructors and pseudo-constructors (clone, readObject). It does not resize the table, check for comodification, etc. It calls createEntry rather than
   * addEntry.
   */
  private void putForCreate( final int key, final Object value )
  {
    // Skips resizing and _modCount; callers must have sized _table beforehand.
    final int i = indexFor( key, _table.length );

    // Look for preexisting entry for key.
    Entry e = _table[i];
    while( e != null ) {
      if( key == e._key ) {
        e._value = value;
        return;
      }
      e = e._next;
    }

    createEntry( key, value, i );
  }

  private void putAllForCreate( final IntMap m )
  {
    for( final Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
      final IntMap.Entry e = (IntMap.Entry)i.next();
      putForCreate( e.getKey(), e.getValue() );
    }
  }

  /**
   * Rehashes the contents of this map into a new table with a larger capacity. Nothing happens unless the number of keys in this map has reached its
   * <tt>threshold</tt> and the new capacity is not smaller than the current one.
   *
   * @param newCapacity the new capacity, MUST be a power of two.
   */
  private void resize( final int newCapacity )
  {
    final Entry[] oldTable = _table;
    final int oldCapacity = oldTable.length;
    // Guards against resizing when the map is not yet full or when asked to shrink; putAll relies
    // on this to make a premature call a no-op.
    if( _size < _threshold || oldCapacity > newCapacity ) {
      return;
    }

    final Entry[] newTable = new Entry[newCapacity];
    transfer( newTable );
    _table = newTable;
    _threshold = NumberUtil.trunc( newCapacity * _loadFactor );
  }

  /** Transfers all entries from current table to newTable. */
  private void transfer( final Entry[] newTable )
  {
    final Entry[] src = _table;
    final int newCapacity = newTable.length;
    for( int j = 0; j < src.length; j++ ) {
      Entry e = src[j];
      if( e != null ) {
        // Clears the old slot as it goes; entries are relinked rather than copied, so each chain
        // is reversed in the new bucket.
        src[j] = null;
        do {
          final Entry next = e._next;
          final int i = indexFor( e._key, newCapacity );
          e._next = newTable[i];
          newTable[i] = e;
          e = next;
        } while( e != null );
      }
    }
  }

  /**
   * Copies all of the mappings from the specified map to this map. These mappings will replace any mappings that this map had for any of the keys currently in the specified map.
   *
   * @param t mappings to be stored in this map
   *
   * @throws NullPointerException if the specified map is null
   */
  @Override
  public void putAll( final IntMap t )
  {
    int numKeysToBeAdded = t.size();
    if( numKeysToBeAdded == 0 ) {
      return;
    }

    /** Expand the map if the map if the number of mappings to be added is greater than or equal to threshold. This is conservative; the obvious condition is (m.size() + size) >= threshold, but this
     * condition could result in a map with twice the appropriate capacity, if the keys to be added overlap with the keys already in this map. By using the conservative calculation, we subject
     * ourself to at most one extra resize. */
    if( numKeysToBeAdded >= _threshold ) {
      // Example: 100 keys at 0.75 give a target of 134, reached by doubling the current length up
      // to 256.
      int targetCapacity = NumberUtil.trunc( numKeysToBeAdded / _loadFactor + 1 );
      if( targetCapacity > MAXIMUM_CAPACITY ) {
        targetCapacity = MAXIMUM_CAPACITY;
      }
      int newCapacity = _table.length;
      while( newCapacity < targetCapacity ) {
        newCapacity <<= 1;
      }
      resize( newCapacity );
    }

    for( final Iterator i = t.entrySet().iterator(); i.hasNext(); ) {
      final IntMap.Entry e = (IntMap.Entry)i.next();
      put( e.getKey(), e.getValue() );
    }
  }

  /**
   * Removes the mapping for the specified key from this map if present. Returns the value to which the map previously associated the key, or <tt>null</tt> if the map contained no mapping for the
   * key. A return value of <tt>null</tt> does not <i>necessarily</i> indicate that the map contained no mapping for the key; it's also possible that the map explicitly mapped the key to
   * <tt>null</tt>. The map will not contain a mapping for the specified key once the call returns.
   *
   * @param key key whose mapping is to be removed from the map
   *
   * @return the previous value associated with <tt>key</tt>, or <tt>null</tt> if there was no mapping for <tt>key</tt>. (A <tt>null</tt> return can also indicate that the map previously associated
   * <tt>null</tt> with <tt>key</tt>.)
   */
  @Override
  public Object remove( final int key )
  {
    final Entry e = removeEntryForKey( key );
    // Returns null both for a missing key and for a key mapped to null.
    return (e == null ? e : e._value);
  }

  /** Removes and returns the entry associated with the specified key in the HashMap. Returns null if the HashMap contains no mapping for this key. */
  Entry removeEntryForKey( final int key )
  {
    final int i = indexFor( key, _table.length );
    Entry prev = _table[i];
    Entry e = prev;

    while( e != null ) {
      final Entry next = e._next;
      if( key == e._key ) {
        _modCount++;
        _size--;
        // prev equals e only for the bucket head, which must be unlinked through the table slot
        // instead.
        if( prev == e ) {
          _table[i] = next;
        }
        else {
          prev._next = next;
        }
        e.recordRemoval( this );
        return e;
      }
      prev = e;
      e = next;
    }

    return e;
  }

  /** Special version of remove for EntrySet. */
  Entry removeMapping( final Object o )
  {
    if( !(o instanceof IntMap.Entry) ) {
      return null;
    }

    final IntMap.Entry entry = (IntMap.Entry)o;
    final int k = entry.getKey();
    final int i = indexFor( k, _table.length );
    Entry prev = _table[i];
    Entry e = prev;

    while( e != null ) {
      final Entry next = e._next;
      // Removes only when both key and value match, as the EntrySet contract requires.
      if( e.equals( entry ) ) {
        _modCount++;
        _size--;
        if( prev == e ) {
          _table[i] = next;
        }
        else {
          prev._next = next;
        }
        e.recordRemoval( this );
        return e;
      }
      prev = e;
      e = next;
    }

    return e;
  }

  /**
   * Removes all mappings from this map. The map will be empty after this call returns.
   */
  @Override
  public void clear()
  {
    _modCount++;
    final Entry[] tab = _table;
    // The table keeps its current length; clear never shrinks capacity.
    for( int i = 0; i < tab.length; i++ ) {
      tab[i] = null;
    }
    _size = 0;
  }

  /**
   * Returns <tt>true</tt> if this map maps one or more keys to the specified value.
   *
   * @param value value whose presence in this map is to be tested
   *
   * @return <tt>true</tt> if this map maps one or more keys to the specified value.
   */
  @Override
  public boolean containsValue( final Object value )
  {
    // Null values are compared by identity, since calling equals on null would throw.
    if( value == null ) {
      return containsNullValue();
    }

    final Entry[] tab = _table;
    for( final Entry element : tab ) {
      for( Entry e = element; e != null; e = e._next ) {
        if( value.equals( e._value ) ) {
          return true;
        }
      }
    }
    return false;
  }

  /** Special-case code for containsValue with null argument */
  private boolean containsNullValue()
  {
    final Entry[] tab = _table;
    for( final Entry element : tab ) {
      for( Entry e = element; e != null; e = e._next ) {
        if( e._value == null ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns a shallow copy of this <tt>HashMap</tt> instance: the keys and values themselves are not cloned.
   *
   * @return a shallow copy of this map.
   */
  @Override
  public Object clone()
  {
    IntPrimitiveMap result = null;
    try {
      result = (IntPrimitiveMap)super.clone();
    }
    catch( final CloneNotSupportedException e ) {
    }
    // The clone gets its own table and view caches; entries are rebuilt so the two maps share no
    // chain nodes, though the values themselves are shared.
    result._table = new Entry[_table.length];
    result._entrySet = null;
    result._modCount = 0;
    result._size = 0;
    // Copies via putForCreate, so no resize happens and the table length matches the source.
    result.putAllForCreate( this );

    return result;
  }

  private static class Entry implements IntMap.Entry
  {
    final int _key;
    Object    _value;
    Entry     _next;

    /** Creates new entry. */
    Entry( final int k, final Object v, final Entry n )
    {
      _value = v;
      _next = n;
      _key = k;
    }

    public int getKey()
    {
      return _key;
    }

    public Object getValue()
    {
      return _value;
    }

    @Override
    public Object setValue( final Object newValue )
    {
      final Object oldValue = _value;
      _value = newValue;
      return oldValue;
    }

    @Override
    public boolean equals( final Object o )
    {
      if( !(o instanceof IntMap.Entry) ) {
        return false;
      }
      final IntMap.Entry e = (IntMap.Entry)o;
      final int k1 = getKey();
      final int k2 = e.getKey();
      if( (k1 == k2) ) {
        final Object v1 = getValue();
        final Object v2 = e.getValue();
        if( (v1 == v2) || (v1 != null && v1.equals( v2 )) ) {
          return true;
        }
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      // Same formula as Map.Entry with the int key standing in for the key hash, so equal entries
      // hash equally.
      return _key ^ ((_value == null) ? 0 : _value.hashCode());
    }

    @Override
    public String toString()
    {
      return getKey() + "=" + getValue();
    }

    /**
     * This method is invoked whenever the value in an entry is overwritten by an invocation of put(k,v) for a key k that's already in the HashMap.
     */
    void recordAccess( final IntPrimitiveMap m )
    {
    }

    /**
     * This method is invoked whenever the entry is removed from the table.
     */
    void recordRemoval( final IntPrimitiveMap m )
    {
    }
  }

  /**
   * Adds a new entry with the specified key and value to the specified bucket. It is the responsibility of this method to resize the table if appropriate.
   */
  private void addEntry( final int key, final Object value, final int bucketIndex )
  {
    _table[bucketIndex] = new Entry( key, value, _table[bucketIndex] );
    // Post-increment compares the size before this entry, so the table doubles when the count
    // reaches _threshold + 1.
    if( _size++ >= _threshold ) {
      resize( 2 * _table.length );
    }
  }

  /**
   * Like addEntry except that this version is used when creating entries as part of Map construction or "pseudo-construction" (cloning, deserialization). This version needn't worry about resizing the
   * table.
   */
  private void createEntry( final int key, final Object value, final int bucketIndex )
  {
    _table[bucketIndex] = new Entry( key, value, _table[bucketIndex] );
    _size++;
  }

  /**
   * Walks buckets from the highest index down to 0 and follows each chain; fails fast if the map
   * changes other than through this iterator.
   */
  private abstract class HashIterator implements Iterator
  {
    private Entry _next; // next entry to return
    private int   _expectedModCount; // For fast-fail
    private int   _index; // current slot
    private Entry _current; // current entry

    HashIterator()
    {
      _expectedModCount = _modCount;
      final Entry[] t = _table;
      int i = t.length;
      Entry n = null;
      if( _size != 0 ) { // advance to first entry
        while( i > 0 ) {
          i--;
          if( (n = t[i]) != null ) {
            break;
          }
        }
      }
      _next = n;
      _index = i;
    }

    public boolean hasNext()
    {
      return _next != null;
    }

    Entry nextEntry()
    {
      // Detects structural changes made outside this iterator since it was created or last removed
      // an element.
      if( _modCount != _expectedModCount ) {
        throw new ConcurrentModificationException();
      }
      final Entry e = _next;
      if( e == null ) {
        throw new NoSuchElementException();
      }

      Entry n = e._next;
      final Entry[] t = _table;
      int i = _index;
      // Skips empty buckets downward; index 0 is the last one checked.
      while( n == null && i > 0 ) {
        n = t[--i];
      }
      _index = i;
      _next = n;
      return _current = e;
    }

    public void remove()
    {
      if( _current == null ) {
        throw new IllegalStateException();
      }
      if( _modCount != _expectedModCount ) {
        throw new ConcurrentModificationException();
      }
      final int k = _current._key;
      // Cleared first so a second remove() without next() throws IllegalStateException.
      _current = null;
      removeEntryForKey( k );
      // Resyncs after its own removal so iteration can continue.
      _expectedModCount = _modCount;
    }
  }

  private final class ValueIterator extends HashIterator
  {
    @Override
    public Object next()
    {
      return nextEntry()._value;
    }
  }

  /**
   * Duplicate of HashIterator logic that returns primitive keys through IntIterator instead of
   * Iterator.
   */
  private class KeyIterator implements IntIterator
  {
    private Entry _next; // next entry to return
    private int   _expectedModCount; // For fast-fail
    private int   _index; // current slot
    private Entry _current = null; // current entry

    KeyIterator()
    {
      _expectedModCount = _modCount;
      final Entry[] t = _table;
      int i = t.length;
      Entry n = null;
      if( _size != 0 ) { // advance to first entry
        while( i > 0 ) {
          i--;
          if( (n = t[i]) != null ) {
            break;
          }
        }
      }
      _next = n;
      _index = i;
    }

    public boolean hasNext()
    {
      return _next != null;
    }

    private Entry nextEntry()
    {
      if( _modCount != _expectedModCount ) {
        throw new ConcurrentModificationException();
      }
      final Entry e = _next;
      if( e == null ) {
        throw new NoSuchElementException();
      }

      Entry n = e._next;
      final Entry[] t = _table;
      int i = _index;
      while( n == null && i > 0 ) {
        n = t[--i];
      }
      _index = i;
      _next = n;
      return _current = e;
    }

    public void remove()
    {
      if( _current == null ) {
        throw new IllegalStateException();
      }
      if( _modCount != _expectedModCount ) {
        throw new ConcurrentModificationException();
      }
      final int k = _current._key;
      _current = null;
      removeEntryForKey( k );
      _expectedModCount = _modCount;
    }

    public int next()
    {
      return nextEntry().getKey();
    }
  }

  private final class EntryIterator extends HashIterator
  {
    @Override
    public Object next()
    {
      return nextEntry();
    }
  }

  IntIterator newKeyIterator()
  {
    return new KeyIterator();
  }

  Iterator newValueIterator()
  {
    return new ValueIterator();
  }

  Iterator newEntryIterator()
  {
    return new EntryIterator();
  }

  // Views

  private transient Set          _entrySet = null;
  private static final long      serialVersionUID = 362498820763181265L;

  @Override
  public IntSetInterface keySet()
  {
    final IntSetInterface ks = _keySet;
    // Lazily created and cached; each view reads the live map, so later changes show through.
    return (ks != null ? ks : (_keySet = new KeySet()));
  }

  private final class KeySet extends AbstractIntSet
  {
    @Override
    public IntIterator iterator()
    {
      return newKeyIterator();
    }

    @Override
    public int size()
    {
      return _size;
    }

    @Override
    public boolean contains( final int k )
    {
      return containsKey( k );
    }

    @Override
    public boolean remove( final int k )
    {
      return (removeEntryForKey( k ) != null);
    }

    @Override
    public void clear()
    {
      IntPrimitiveMap.this.clear();
    }
  }

  @Override
  public Collection values()
  {
    final Collection vs = _values;
    return (vs != null ? vs : (_values = new Values()));
  }

  private final class Values extends AbstractCollection
  {
    @Override
    public Iterator iterator()
    {
      return newValueIterator();
    }

    @Override
    public int size()
    {
      return _size;
    }

    @Override
    public boolean contains( final Object o )
    {
      return containsValue( o );
    }

    @Override
    public void clear()
    {
      IntPrimitiveMap.this.clear();
    }
  }

  public Set entrySet()
  {
    final Set es = _entrySet;
    return (es != null ? es : (_entrySet = new EntrySet()));
  }

  private final class EntrySet extends AbstractSet
  {
    @Override
    public Iterator iterator()
    {
      return newEntryIterator();
    }

    @Override
    public boolean contains( final Object o )
    {
      if( !(o instanceof IntMap.Entry) ) {
        return false;
      }
      final IntMap.Entry e = (IntMap.Entry)o;
      final Entry candidate = getEntry( e.getKey() );
      return (candidate != null && candidate.equals( e ));
    }

    @Override
    public boolean remove( final Object o )
    {
      return (removeMapping( o ) != null);
    }

    @Override
    public int size()
    {
      return _size;
    }

    @Override
    public void clear()
    {
      IntPrimitiveMap.this.clear();
    }
  }

  /**
   * Save the state of the <tt>HashMap</tt> instance to a stream (i.e., serialize it).
   */
  private void writeObject( final ObjectOutputStream s ) throws IOException
  {
    // Write out the threshold, loadfactor, and any hidden stuff
    s.defaultWriteObject();

    // Write out number of buckets
    s.writeInt( _table.length );

    // Write out size (number of Mappings)
    s.writeInt( _size );

    // Write out keys and values (alternating)
    for( final Iterator i = entrySet().iterator(); i.hasNext(); ) {
      final IntMap.Entry e = (IntMap.Entry)i.next();
      s.writeInt( e.getKey() );
      s.writeObject( e.getValue() );
    }
  }

  /**
   * Reconstitute the <tt>HashMap</tt> instance from a stream (i.e., deserialize it).
   */
  private void readObject( final ObjectInputStream s ) throws IOException, ClassNotFoundException
  {
    // Read in the threshold, loadfactor, and any hidden stuff
    s.defaultReadObject();

    // Read in number of buckets and allocate the bucket array;
    final int numBuckets = s.readInt();
    // The stored bucket count is reused as-is, and since putForCreate never resizes the threshold
    // read back governs later growth.
    _table = new Entry[numBuckets];

    // Read in size (number of Mappings)
    final int mapSize = s.readInt();

    // Read the keys and values, and put the mappings in the HashMap
    for( int i = 0; i < mapSize; i++ ) {
      final int key = s.readInt();
      final Object value = s.readObject();
      putForCreate( key, value );
    }
  }
}
