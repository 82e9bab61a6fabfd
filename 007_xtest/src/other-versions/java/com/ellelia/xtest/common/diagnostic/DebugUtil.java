package com.ellelia.xtest.common.diagnostic;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * Utility class containing helpful debug methods.
 */
public final class DebugUtil {

  ///////////////////////////////////////////////////////////////////////////
  // Ctor
  /**
   * Prevent instantiation.
   */
  private DebugUtil() {
  }

  ///////////////////////////////////////////////////////////////////////////
  // Array
  /**
   * Returns true if given array doesn't contains any null element.
   * 
   * @param aArray Array to check.
   *        
   * @return Returns true if given array doesn't contains any null element.
   * 
   * @throws IllegalArgumentException When the array is null.
   */
  public static boolean arrayWithoutNull( Object[] aArray ) {
    // Negation of hasNullElement, so a null array still throws IllegalArgumentException rather
    // than returning a result.
    return !hasNullElement( aArray );
  }

  /**
   * Returns true as soon as one null element is found; an empty array has no nulls and yields
   * false.
   */
  public static boolean hasNullElement( Object[] aArray ) {

    if( aArray == null ) {
      throw new IllegalArgumentException( "Array is null." );
    }

    for( Object element : aArray ) {
      if( null == element ) {
        return true;
      }
    }

    return false;
  }

  public static boolean isArray(Object object) {
    if(object == null) {
      return false;
    }

    // Array.getLength throws IllegalArgumentException for any non-array object, so success means
    // the object is an array of any component type, primitive arrays included.
    try {
      Array.getLength(object);
      return true;
    } catch (IllegalArgumentException iae) {
      return false;
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Collection
  /**
   * Returns true if given collection doesn't contains any null element.
   * @param collection Collection to check.
   * @return Returns true if given collection doesn't contains any null element.
   * @throws IllegalArgumentException When the collection is null.
   */
  public static boolean collectionWithoutNull( Collection<?> collection ) {
    // A null collection throws IllegalArgumentException; an empty collection returns true.
    return !hasNullElement( collection );
  }

  /**
   * Returns true if given collection contains at least one null element.
   * @param collection Collection to check.
   * @return Returns true if given collection contains at least one null
   *         element.
   * @throws IllegalArgumentException When the collection is null.
   */
  public static boolean hasNullElement( Collection<?> collection ) {

    if( collection == null ) {
      throw new IllegalArgumentException( "Collection is null." );
    }

    // Stops at the first null returned by the iterator, so the rest of the collection is not
    // traversed.
    Iterator<?> iter = collection.iterator();
    while( iter.hasNext() ) {
      if( iter.next() == null ) {
        return true;
      }
    }

    return false;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Printing content
  /**
   *  Append all elements of given collection to given stream.
   *  @param collection Collection to print out.
   *  @param printStream Print Stream to write in.
   */
  public static void printCollectionContent( 
    Collection<?> collection, PrintStream printStream ){

    // Writes the runtime class name first, e.g. "java.util.ArrayList = [a, b"; no closing bracket
    // or newline is printed, and a null collection or stream throws NullPointerException.
    printStream.print( collection.getClass().getName() + " = [");

    Iterator<?> iter = collection.iterator();
    while( iter.hasNext() ){
      Object element = iter.next();
      printStream.print( element );
      // The separator goes only between elements, so a single element prints with no trailing
      // comma.
      if( iter.hasNext() ){
        printStream.print( ", ");
      }
    }
  }
}
