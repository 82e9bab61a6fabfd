package com.ellelia.xtest.common.collections;

import com.ellelia.xtest.common.math.MutableBoolean;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This implementation stores objects in a map. In this way, it only creates one
 * object for a table of equal objects. Works like an intern() method, but for specified objects.
 *  
 */
public class ObjectPool<E> {

  /** Internal map holding the data */
  private final Map<E, E> _map = Collections.synchronizedMap(new WeakHashMap<E, E>());

  /** Total calls to this object */
  private long _iTotalCalls = 0;

  /** Total data added to this object (means new data was created) */
  private long _iNewDataAdded = 0;

  /**
   *  Retrieves a unique object (once created and added to map it will never be removed)
   * @param object inserted value
   * @param isNew boolean which if passed non-null will be made TRUE if this is a new object; FALSE otherwise
   * @return the unique object associated with object inserted
   */
  public E get(E object, MutableBoolean isNew)
  {
    // Null is never pooled and never counted as a call.
    if( object == null )
    {
      if( isNew != null )
      {
        isNew.setValue( false );
      }
      return null;
    }

    // try to find object
    E result = _map.get( object );

    // track number of calls
    _iTotalCalls++;

    // if there is no such object, create and add it to map
    if( result == null )
    {
      // add object - unique from now on
      _map.put( object, object );

      result = object;

      // increase size
      _iNewDataAdded += 1;

      // report new object
      if( isNew != null )
      {
        isNew.setValue( true );
      }
    }
    else
    {
      if( isNew != null )
      {
        isNew.setValue( false );
      }
    }

    // return unique object
    return result;
  }

  /**
   * Enforces data cleaning.
   */
  public void enforceClean()
  {
    _map.clear();

    _iTotalCalls = 0;
    _iNewDataAdded = 0;
  }

  /**
   * Gets object from pool, only if it was placed there before.
   */
  public E getNoPut(E object)
  {
    // Returns null if no equal object is pooled, and never adds one.
    return _map.get( object );
  }

  /**
   * Retrieves a unique object (once created and added to map it will never be removed).
   * Use get(E object, MutableBoolean isNew) to also learn whether the object is new.
   * @param object inserted value
   * @return the unique object associated with object inserted
   */
  public E get(E object)
  {
    return get( object, null );
  }

  public long getTotalCalls()
  {
    return _iTotalCalls;
  }

  public long getNewDataCalls()
  {
    return _iNewDataAdded;
  }
}
