package com.ellelia.xtest.common.clone;

import com.ellelia.xtest.common.collections.CollectionFactory;
import com.ellelia.xtest.common.collections.MultiMap;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides utility components for object deep copying.
 */
public final class UDeepCloning {

  // PUBLIC
  
  /**
   * Returns the clone of the <code>obj</code> object if it can be found in the map,
   * otherwise the <code>IDeepCloneable.deepClone</code> method is called
   * and its result is returned.
   * 
   * @param clones Map of objects and clones.
   * @param obj The object to be cloned.
   * @return The clone.
   */
  static public < T extends IDeepCloneable > T getClone( IdentityHashMap clones, T obj )
    throws CloneNotSupportedException {
    
    // A hit means this exact instance was already cloned in this pass, so the shared clone is
    // reused and a multiply referenced object is not copied twice.
    T clone = (T)clones.get( obj );
    if( clone != null ) {
      return clone;
    }
    
    // The following cast will always be correct as the
    // clone must of of the same class as the object.
    return (T)obj.deepClone( clones );
  }
  
  /**
   * Returns the clone of given object or the object itself when it cannot be
   * cloned.
   * <br>
   * Public to support clone implementations for classes which may be subjects
   * of cloning, e.g. <code>HashMap</code>.
   * @see #tryCopyValues
   */
  @SuppressWarnings("unchecked") // remember unsafe cast of T -> IDeepCloneable
  static public < T > T tryClone( IdentityHashMap clones, T obj  ) 
    throws CloneNotSupportedException {
    
    // Objects that are not deep cloneable are shared between the original and the copy rather than
    // copied.
    return obj instanceof IDeepCloneable 
      ? (T)getClone( clones, (IDeepCloneable)obj )
      : obj;
    
  }// tryClone
  
  /**
   * Degenerate form of deep cloning which ignores hierarchical nature of
   * object cloned into one fresh map.
   */
  static public <T extends IDeepCloneable> T  getClone( T obj ) {
    try {
      // A fresh map means no clones are shared with any other cloning pass.
      return getClone( new IdentityHashMap(), obj );
    } 
    catch( CloneNotSupportedException e ) {
      // The checked failure is wrapped so this overload can be called without a throws clause.
      throw new DeepCloningException( e );
    }
  }
  
  // UTIL
  /**
   * Deep copies the values in the specified collection, calling
   * <code>getClone</code> for each object to get its copy. 
   */
  public static < T extends IDeepCloneable > void copyValues( IdentityHashMap clones,
                                                              Collection< T > source, 
                                                              Collection< T > target )
    throws CloneNotSupportedException {
   
    // Elements are appended to the target, so existing target contents are kept.
    for( T element: source ) {
      target.add( getClone( clones, element ) );
    }
    
  }//copyValues
  
  /**
   * Copies the values in the specified collection, calling
   * <code>tryClone</code> for each object to get its copy. 
   */
  public static < T > void tryCopyValues( IdentityHashMap clones,
                                          Collection< T > source, 
                                          Collection< T > target )
    throws CloneNotSupportedException {
   
    for( T element: source ) {
      target.add( tryClone( clones, element ) );
    }
    
  }//tryCopyValues
  
  /**
   * Clones the values from source set.
   * @see #getClone
   */
  @SuppressWarnings("unchecked") // unsafe casting of T and Set<T> -> Set 
  public static < T extends IDeepCloneable, KeyType > MultiMap< KeyType, T > cloneMultiMap( IdentityHashMap clones,
                                                                                            MultiMap< KeyType, T > source,
                                                                                            int capacityReservation,
                                                                                            CollectionFactory factory,
                                                                                            ElementCloner< KeyType > keyCloner )
    throws CloneNotSupportedException {
    
    // Extra capacity is reserved on top of the source size for entries the caller adds later.
    MultiMap< KeyType, T > target = factory.createMultiMap( source.size() + capacityReservation );
    for( Map.Entry< KeyType, Set< T > > entry : source.entrySet() ) {
      // clone set of keys      
      Set< T > value = entry.getValue();
      // Each value set is rebuilt element by element, so the clone never shares a set with the
      // source.
      Set< T > clonedValue = (Set)factory.createSet( value.size() );
      // clone elements
      for( T element : value ) {
        clonedValue.add( getClone( clones, element ) );
      }
      // Keys are copied unchanged unless the given cloner is a deep one.
      target.put( keyCloner.cloneElement( clones, entry.getKey() ), clonedValue );
    }
    return target;
  }
  
  /** Generic cloner (doesn't clone elements by default). */
  @SuppressWarnings("unchecked")
  public static class ElementCloner< T > {

    /** 
     * Override to deep-copy current element.
     * @return element without changes by default.
     */
    public T cloneElement( IdentityHashMap clones, T element  ) 
      throws CloneNotSupportedException {
      // Returns the same instance, so the key or value is shared with the source.
      return element;
    }

  }

  /** Cloner for {@link IDeepCloneable} elements. */
  @SuppressWarnings("unchecked")
  public static class ElementDeepCloner< T extends IDeepCloneable > extends ElementCloner< T > {

    /**
     * @see com.ellelia.xtest.common.clone.UDeepCloning.ElementCloner#cloneElement(java.util.IdentityHashMap, java.lang.Object)
     */
    @Override
    public T cloneElement( IdentityHashMap clones, T element  ) 
      throws CloneNotSupportedException {
      return getClone( clones, element );
    }

  }
  
  /**
   * Deep copies the values in the specified array, calling
   * <code>getClone</code> for each object to get its copy. 
   *
   * @param    aSource Array to copy values from.
   * @param    aTarget Array to copy values to.
   */
  public static < T extends IDeepCloneable > void copyValues( IdentityHashMap clones,
                                                              T[] aSource, 
                                                              T[] aTarget )
    throws CloneNotSupportedException {
    
    // The target must be at least as long as the source, or an index exception is thrown partway
    // through.
    for( int i = 0; i < aSource.length; ++i ) {
      aTarget[ i ] = getClone( clones, aSource[ i ] );
    }
    
  }//copyValues

  /**
   * Deep copies the values in the specified map, calling
   * <code>tryClone</code> for each key and value to get its copy. 
   *
   * @param    aSource Map to copy values from.
   * @param    aTarget Map to copy values to.
   */
  @SuppressWarnings("unchecked") // unsafe cast of T -> IDeepCloneable
  public static < T, V > void copyValues( IdentityHashMap clones,
                                          Map< T, V > aSource,
                                          Map< T, V > aTarget )
    throws CloneNotSupportedException {
    
    for( Map.Entry<T, V> it : aSource.entrySet() ) {
      // Keys are passed through the clones map as well, so a key that also appears as a value maps
      // to the same clone.
      T key   = tryClone( clones, it.getKey() );
      V value = tryClone( clones, it.getValue() );
      aTarget.put( key, value);
    } 
    
  }//copyValues
  
  /**
   * Copies the entries from source map, using the given cloners for keys and values.
   */
  static public < T, V > void cloneEntries( IdentityHashMap clones, Map< T, V > source, 
                                            Map< T, V > target, ElementCloner< T > keyCloner, 
                                            ElementCloner< V > valueCloner ) 
    throws CloneNotSupportedException {
    
    for( Map.Entry< T, V > entry : source.entrySet() ) {
      target.put( keyCloner.cloneElement( clones, entry.getKey() ), valueCloner.cloneElement( clones, entry.getValue() ) );
    }
    
  }//cloneEntries
  
  // IMPLEMENTATION
  
  private UDeepCloning() {}

}
