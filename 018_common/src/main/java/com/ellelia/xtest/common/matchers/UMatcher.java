package com.ellelia.xtest.common.matchers;

/**
 * Utility methods for matchers. Changes
 * the <code>null</code> values into an object and back.
 */
public final class UMatcher {

  private UMatcher() {
    // noop
  }


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  /**
   * Replaces <code>null</code> with an object being a mask
   * for <code>nulls</code>. The mask can be detected
   * by calling {@link UMatcher#unmaskNull(Object)}.
   */
  public static <A> Object maskNull( A object ) {
    if( object != null ) {
      return object;
    } else {
      // Every null becomes this one sentinel, so unmaskNull can detect it by identity.
      return _NULL_OBJECT;
    }
  }

  /**
   * Converts the given object to <code>null</code>
   * if the object was masked internally.
   */
  @SuppressWarnings( "unchecked" )
  public static <A> A unmaskNull( Object object ) {
    // Identity comparison: only the private sentinel unmasks to null, and any other object, even
    // an equal one, passes through.
    if( object != _NULL_OBJECT ) {
      return (A)object;
    } else {
      return null;
    }
  }


  ///////////////////////////////////////////////////////////////////////////////
  // Class Members
  //

  /**
   * The object that replaces any <code>null</code> object.
   */
  private static final Object _NULL_OBJECT = new Object();

}
