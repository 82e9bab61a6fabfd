package com.ellelia.xtest.common.cache;

/**
 * A utility class for working with unique elements. The methods of this class
 * require that <code>IUnique.getHashEntity()</code> both be consistent with
 * <code>equals(Object)</code>.
 * @see IUnique
 */
public final class UUnique
{
  /**
   * Suppress constructor.
   */
  private UUnique()
  {
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Equals
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Returns <code>true</code> if the two specified arrays of Objects are
   * <i>equal</i> to one another. It is expected that if at least one of the
   * array objects implements <code>IUnique</code>, <b>both</b> also implements
   * <code>IUnique</code>.
   * <p>
   * Two arrays are considered equal if both arrays contain the same number
   * of elements, and all corresponding pairs of elements in the two arrays
   * are considered equal (see <code>equals(Object, Object)</code>). In other
   * words, two arrays are equal if they contain the same elements in the same
   * order. Also, two array references are considered equal if both are
   * <code>null</code>.
   * @param      objs1   one Object array to be tested for equality
   * @param      objs2   another Object array to be tested for equality
   * @return     <code>true</code> if the two specified arrays of Objects are
   *             <i>equal</i> to one another.
   */
  public static boolean equals( Object[] objs1, Object[] objs2 )
  {  
  	// Because ?: binds looser than ||, two arrays that are the same reference, including both
  	// null, still go through equalsNotNullArrays, which returns true at once when they are
  	// identical.
  	return( objs1 == objs2 || (objs1 != null && objs2 != null) ? equalsNotNullArrays( objs1, objs2 ) : false);
  }

  /**
   * Note: equivalent to <code>equals(Object[], Object[])</code> above and
   * is simply a convenience method introduced for improved performance (since
   * <code>instanceof</code> checks are not needed and we know the input
   * arrays are not null).
   * @see #equals(Object[], Object[])
   */
  public static boolean equalsNotNullArrays( Object[] objs1, Object[] objs2 )
  {
    if ( objs1 == objs2 ) {
      return true;
    } 
    final int iCount = objs1.length;
    if ( objs2.length != iCount ) {
      return false;
    }
    for ( int i = 0; i < iCount; ++i ) {
      // Each element pair goes through equals(Object, Object), so IUnique elements compare by hash
      // entity and everything else by equals.
      if ( !equals( objs1[i], objs2[i] ) ) {
        return false;
      }
    }
    return true;
  }
  
  public static boolean equalsNotNullIUniqueArrays( final IUnique[] arr1, final IUnique[] arr2 )
  {
    if ( arr1 == arr2 ) {
      return true;
    } 
    final int iCount = arr1.length;
    if ( arr2.length != iCount ) {
      return false;
    }
    for ( int i = 0; i < iCount; ++i ) {
      // Overload resolution picks equals(IUnique, IUnique), so nulls compare equal only to null
      // and non-null elements compare by getHashEntity().
      if ( !equals( arr1[i], arr2[i] ) ) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Returns <code>true</code> if the two specified Objects are
   * <i>equal</i> to one another. It is expected that if at least one of the
   * input objects implements <code>IUnique</code>, <b>both</b> also implements
   * <code>IUnique</code>.
   * <P>
   * Two Objects are considered equal if each implements <code>IUnique</code>
   * and their <code>getHashEntity()</code> methods are <i>equal</i> (see
   * <code>equals(IUnique, IUnique)</code>), or if they are not instances
   * of <code>IUnique</code>, they must be equal according to
   * <code>equals(Object)</code>.
   * Two <code>Object</code> references are also considered equal if both
   * are <code>null</code>.
   * @param      obj1   first <code>Object</code> to be tested for equality
   * @param      obj2   second <code>Object</code> to be tested for equality
   * @return     <code>true</code> if the two specified
   *             <code>Objects</code> are considered <i>equal</i> to one
   *             another.
   */
  public static boolean  equals( Object obj1, Object obj2 )
  {
    // IUnique is tested on obj1 only; when obj1 is a plain object, obj2 is compared with
    // obj1.equals, so mixing kinds depends on that equals.
    return obj1 == obj2 || (obj1 instanceof IUnique ? 
        (obj2 instanceof IUnique && equals( (IUnique)obj1, (IUnique)obj2 )) : (obj1 != null && obj1.equals( obj2 )));
  }

  /**
   * Returns <code>true</code> if the two specified <code>IUnique</code>
   * Objects are <i>equal</i> to one another. This is true if the return
   * value of each object's <code>getHashEntity()</code> method returns
   * objects that are considered equal to one another (see
   * <code>equals(Object, Object)</code>). Two <code>IUnique</code>
   * references are also considered equal if both are <code>null</code>.
   * @param      obj1   first <code>IUnique<code> to be tested for equality.
   * @param      obj2   second <code>IUnique<code> to be tested for equality.
   * @return     <code>true</code> if the two specified
   *             <code>IUnique<code> Objects are considered <i>equal</i> to one
   *             another.
   */
  public static boolean equals( final IUnique obj1, final IUnique obj2 )
  {
    // getHashEntity() must not return null for a non-null object or this throws
    // NullPointerException.
    return obj1 == obj2 || (obj1 != null && obj2 != null && 
        obj1.getHashEntity().equals( obj2.getHashEntity() ));
  }

  //////////////////////////////////////////////////////////////////////////////
  // Hash codes
  //////////////////////////////////////////////////////////////////////////////
  
  /**
   * Returns a hash value for the specified Object.
   * In other words, it returns the hash code of
   * <code>obj.getHashEntity().hashCode()</code> (if <code>obj</code> implements
   * the <code>IUnique</code> interface), or <code>obj.hashCode()</code>
   * otherwise. In all cases, the returned hash code is guaranteed to be
   * consistent with the <code>equals(Object, Object)</code> method.
   * @param obj The Object for which a hash code is to be calculated.
   * @return a hash value for the specified Object.
   */
  public static int hashCode( Object obj )
  {
    // Unlike equals, a null obj is not handled here and throws NullPointerException.
    return obj instanceof IUnique ? hashCode( (IUnique)obj ) : obj.hashCode();
  }
  
  /**
   * Returns a hash value for the specified IUnique.
   * <i>obj.getHashEntity().hashCode()</i>
   * @param obj The IUnique for which a hash code is to be calculated.
   * @return The hash value.
   */
  public static int hashCode( IUnique obj )
  {
    return obj.getHashEntity().hashCode();
  }
  
  /**
   * Returns a hash value for the specified Objects. If an element in the
   * array implements <code>IUnique</code>, the value returned by its
   * <code>getHashEntity().hashCode()</code> is used as the element's hash value,
   * otherwise its <code>hashCode()</code> method is used.
   * @param oa The Objects for which a hash code is to be calculated.
   * @return Hash value.
   */
  public static int hashCode( Object[] oa )
  {
  	// An array whose runtime type is IUnique[] takes the typed path; both paths use the same 17/37
  	// mixing, so the results match.
  	if ( oa instanceof IUnique[] ) {
  		return hashCode( (IUnique[])oa );
  	}
    int hash = 17;
    for ( Object obj : oa ) {
      // Standard 17/37 accumulation; int overflow wraps silently. Example: one element with hash 5
      // gives 17*37+5 = 634.
      hash = (hash * 37) + hashCode( obj );
    }
    return hash;
  }

  /**
   * Returns a hash value for the specified IUniques.
   * Each element's <code>getHashEntity().hashCode()</code> value is used
   * as the element's hash value.
   * @param oa The IUniques for which a hash code is to be calculated.
   * @return The hash value.
   */
  public static int hashCode( IUnique[] oa )
  {
    int hash = 17;
    for ( IUnique iu : oa ) {
      hash = (hash * 37) + hashCode( iu );
    }
    return hash;
  }
}
