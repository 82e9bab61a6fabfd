package com.ellelia.xtest.common;

/**
 * Utility functions for general use and operation on <code>java.lang.Object</code>s.
 */
public final class UObject {

  private UObject() {}

  /**
   * Checks if two objects are equal. Returns true if equal; otherwise false.
   * @param obj1 object to compare
   * @param obj2 object to compare
   * @return true if equal; otherwise false
   */
  public static boolean equals( Object obj1, Object obj2 ) {
    // Two nulls are equal; a null and a non-null are never equal.
    return obj1==obj2 || obj1!=null && obj1.equals( obj2 );
  }

  /**
   * Returns hash code of object; if object is not <code>null</code>, the hash code will
   * be the result of {@link Object#hashCode() obj.hashCode()} call, otherwise code for
   * null object.
   * @param object source object, <code>null</code> for null object
   * @return hash code of object
   */
  public static int hashCode( Object object ) {
    // Null hashes to 31 rather than 0, so a null can collide with any object whose hashCode is 31.
    return object != null ? object.hashCode() : 31;
  }

  /**
   * Checks if two object representations are equal.
   * @param o1 first object
   * @param o2 second object
   * @return true if objects texts representation is equals
   */
  public static boolean equalsStringRepresentation( Object o1, Object o2) {
    if( o1==o2 ) {
      return true;
    }
    if( o1==null || o2==null ) {
      return false;
    }
    String o1Text = o1.toString();
    String o2Text = o2.toString();
    if( o1Text.equals( o2Text ) ) {
      return true;
    }
    return false;
  }

  public static String toString( Object object ) {
    // Null becomes the empty string, never "null".
    return object==null? "": object.toString();
  }

  public final static Object[] EMPTY = new Object[0];
}
