/*
 * Factory for call argument values: one shared null value, object references by id, and plain text
 * values.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

public final class ArgValues {

  private ArgValues() {
    // prevent
  }

  public static IArgValue getNull() {
    return NULL;
  }
  
  /**
   * Ids of zero or below mean no object and map to the shared null value; getRefValue(0) returns
   * the same instance as getNull().
   */
  public static IArgValue getRefValue( long objectId ) {
    if ( objectId <= 0L ) {
      return getNull();  
    }
    
    return new RefValue( objectId );
  }
 
  public static IArgValue getValue( String value ) {
    return new StrValue( value );
  }
  
  private static class RefValue implements IArgValue {

    private final long _refId;
    
    RefValue( long refId ) {
      _refId = refId;
    }

    public boolean isNull() {
      return false;
    }

    public long getObjectId() {
      return _refId;
    }

    /**
     * Reference values have no text, so code comparing getValue with a string never matches them.
     */
    public String getValue() {
      return null;
    }    
  }
  
  private static class StrValue implements IArgValue {

    private final String _str;

    StrValue( String str ) {
      _str = str;
    }
    
    public boolean isNull() {
      return false;
    }

    public long getObjectId() {
      return -1L;
    }

    public String getValue() {
      return _str;
    }
  }
 
  /**
   * Only isNull tells this value apart from a text value "null", since both give the text "null"
   * and object id -1.
   */
  private static final IArgValue NULL = new IArgValue() {
    public boolean isNull() {
      return true;
    }

    public String getValue() {
      return "null";
    }

    public long getObjectId() {
      return -1;
    }      
  };
}
