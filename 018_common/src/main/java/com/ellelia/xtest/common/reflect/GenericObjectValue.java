package com.ellelia.xtest.common.reflect;

import com.ellelia.xtest.common.text.ToString;

/**
 * The JSON interface representation of an arbitrary class.
 * JavaScript and other clients can use a representation of
 * this kind.
 */
public final class GenericObjectValue {

  /**
   * The classname of the object for which this GenericObjectValue
   * describes a value.
   */
  public String _classname = null;

  /**
   * The toString value of an arbitrary class.
   */
  public ToString _toString = null;

  /**
   * This cache contains the XML representation of an object
   * that is generated from this instance.
   */
  public String _toXML = null;  // more complex `toString`

  /**
   * value must not be null. Only the classname and the toString form are filled, and _toXML stays
   * null.
   */
  public GenericObjectValue(Object value) {
    _classname = value.getClass().getName();
    _toString = new ToString().calculate( value );
  }
  /**
   * Leaves all fields null so they can be set directly afterwards.
   */
  public GenericObjectValue() { }

}
