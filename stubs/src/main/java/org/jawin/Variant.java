/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin;

/** A COM VARIANT value. */
public class Variant {

  private final Object _value;

  public Variant( Object value ) {
    _value = value;
  }

  public Object getValue() {
    return _value;
  }
}
