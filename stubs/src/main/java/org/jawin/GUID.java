/*
 * Stands in for the Jawin Windows COM bridge (org.jawin), which no registry serves. COM does not exist outside
 * Windows, so initializing COM or creating a COM object fails with a COMException; only the members that the
 * callers use are offered.
 */
package org.jawin;

/** A COM class or interface identifier. */
public class GUID {

  private final String _value;

  public GUID( String value ) {
    _value = value;
  }

  @Override
  public boolean equals( Object obj ) {
    return obj instanceof GUID && _value.equalsIgnoreCase( ((GUID)obj)._value );
  }

  @Override
  public int hashCode() {
    return _value.toLowerCase().hashCode();
  }

  @Override
  public String toString() {
    return _value;
  }
}
