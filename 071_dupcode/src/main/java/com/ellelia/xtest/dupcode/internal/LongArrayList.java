package com.ellelia.xtest.dupcode.internal;

public class LongArrayList {

  /**
   * The size of the list (the number of elements it contains).
   *
   */
  private int _size = 0;

  /**
   * The array buffer into which the elements of the list are stored. The capacity of the
   * list is the length of this array buffer.
   * 
   */
  private transient long[] _elementData = null;

  public LongArrayList() {
    this( 1024 );
  }

  /**
   * The capacity has to be at least 0. A larger array is allocated lazily in ensureCapacity.
   */
  public LongArrayList( int initialCapacity ) {
    super();
    _elementData = new long[initialCapacity];
  }

  public LongArrayList( long[] initialData ) {
    super();
    // The array is used directly without a copy, and its full length counts as the size.
    _elementData = initialData;
    _size = _elementData.length;
  }

  public boolean add( long o )
  {
    ensureCapacity( _size + 1 );
    _elementData[_size++] = o;
    return true;
  }

  public boolean addAll( long a[] )
  {
    int numNew = a.length;
    ensureCapacity( _size + numNew );
    System.arraycopy( a, 0, _elementData, _size, numNew );
    _size += numNew;
    // Returns false when the array was empty, which also matches java.util.List semantics.
    return numNew != 0;
  }

  public int size()
  {
    return _size;
  }

  /**
   * No check against _size, so indexes between size and capacity return stale or zero data.
   */
  public long get( int index )
  {
    return _elementData[index];
  }

  public long[] getElementData()
  {
    // Trims first, so the array returned holds exactly size() elements and may then be shared with
    // the caller.
    trimToSize();
    return _elementData;
  }

  public void update( int nodeIndex, long lightweightToken )
  {
    _elementData[nodeIndex] = lightweightToken;
  }

  private void ensureCapacity( int minCapacity )
  {
    int oldCapacity = _elementData.length;
    if( minCapacity > oldCapacity ) {
      long oldData[] = _elementData;
      // Grows by about 1.5x. For example, 1024 becomes 1537, or grows to minCapacity if that is
      // larger.
      int newCapacity = (oldCapacity * 3) / 2 + 1;
      if( newCapacity < minCapacity )
        newCapacity = minCapacity;
      _elementData = new long[newCapacity];
      System.arraycopy( oldData, 0, _elementData, 0, _size );
    }
  }

  /**
   * Trims the capacity of this list to be the list's current size.
   */
  private void trimToSize()
  {
    int oldCapacity = _elementData.length;
    if( _size < oldCapacity ) {
      long oldData[] = _elementData;
      _elementData = new long[_size];
      System.arraycopy( oldData, 0, _elementData, 0, _size );
    }
  }

}
