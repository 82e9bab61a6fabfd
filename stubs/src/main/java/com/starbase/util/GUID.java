/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.util;

/** A repository identifier. */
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
