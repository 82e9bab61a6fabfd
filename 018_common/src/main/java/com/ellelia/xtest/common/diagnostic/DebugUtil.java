package com.ellelia.xtest.common.diagnostic;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * Provides debug utilities. Debug code should be put under
 * '<code>if (DEBUG)</code>' branch to prevent it from being even compiled.
 */
public final class DebugUtil
  {
  private DebugUtil()
    {
    // prevents instantiation
    }

  /**
   * "Verifies" if array contains <code>null</code> elements.
   * @param aArray array to check
   * @return <code>true</code> if the array doesn't contain <code>null</code>
   * elements; <code>false</code> otherwise.
   * @throws IllegalArgumentException if <code>aArray</code> is <code>null</code>.
   */
  public static boolean arrayWithoutNull( Object[] aArray )
    {
    return !hasNullElement( aArray );
    }

  /**
   * Check array to see if it has <code>null</code> elements.  Throws exception
   * if null given as a method parameter
   * @param aArray array to check
   * @return <code>true</code> if the array has <code>null</code> elements;
   * <code>false</code> otherwise.
   * @throws IllegalArgumentException if <code>aArray</code> is <code>null</code>.
   */
  public static boolean hasNullElement( Object[] aArray )
    {
    // A null array is treated as a caller error rather than as "no null elements", so
    // arrayWithoutNull throws too.
    if( aArray == null )
      {
      throw new IllegalArgumentException( "Array is null." );
      }

    // Stops at the first null, so an empty array yields false.
    for( Object element : aArray )
      {
      if( element == null ) { return true; }
      }

    return false;
    }

  /**
   * Check to see if an object is an array.
   *
   * @param object Object to check.
   * @return <code>true</code> if is an array while <code>false</code> otherwise.
   */
  public static boolean isArray( Object object )
    {
    // Null is not an array, and Array.getLength would throw on it with a different exception.
    if( object == null )
      {
      return false;
      }
    try
      {
      // Array.getLength throws IllegalArgumentException for any non-array object, which works for
      // primitive arrays as well as object arrays.
      Array.getLength( object );
      }
    catch( IllegalArgumentException iae )
      {
      return false;
      }
    return true;
    }
  /**
   * "Verifies" if collection contains <code>null</code> elements.
   * @param collection collections to check
   * @return <code>true</code> if the collection doesn't contain <code>null</code>
   * elements; <code>false</code> otherwise.
   * @throws IllegalArgumentException if <code>collection</code> is <code>null</code>.
   */
  public static boolean collectionWithoutNull( Collection<?> collection )
    {
    return !hasNullElement( collection );
    }

  /**
   * Check collection to see if it has <code>null</code> elements.  Throws exception
   * if null given as a method parameter.
   * @param collection collection to check
   * @return <code>true</code> if the collection has <code>null</code> elements;
   * <code>false</code> otherwise.
   * @throws IllegalArgumentException if <code>collection</code> is <code>null</code>.
   */
  public static boolean hasNullElement( Collection<?> collection )
    {
    // Same contract as the array overload: null input throws instead of returning a result.
    if( collection == null )
      {
      throw new IllegalArgumentException( "Collection is null." );
      }

    for( Iterator<?> iter = collection.iterator(); iter.hasNext(); )
      {
      if( iter.next() == null ) { return true; }
      }

    return false;
    }

  /**
   * Prints collection content into a stream. Highly inefficient but useful if
   * collection is relatively small.
   *
   * @param collection collections to print
   * @param prntStrm stream to print content.
   */
  public static void printCollectionContent( Collection<?> collection, PrintStream prntStrm )
    {
    // Output has no closing bracket and no newline, and a null collection or stream throws
    // NullPointerException.
    prntStrm.print( collection.getClass().getName() + " = [" );
    for( Iterator<?> iter = collection.iterator(); iter.hasNext(); )
      {
      Object element = iter.next();
      prntStrm.print( element );
      // The separator is printed only between elements, so one element prints with no trailing
      // comma.
      if( iter.hasNext() )
        {
        prntStrm.print( ", " );
        }
      }
    }

  /**
   * Property name used to enable useful debug features that reduce perfomance
   * and may be used only locally for debugging rather than for monitoring.
   */
  public static final String _XTEST_DEBUG = "parasoft.xtest.debug";

  }
