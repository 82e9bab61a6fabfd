package com.ellelia.xtest.flowanalysis.ruleengine;

import java.io.Serializable;

/**
 * Comment attached to an element of a violation path, for example the name of the tracked
 * variable or the reason of a branch.
 */
public final class ViolationPathElementComment implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sMessage;
  private final String _sKind;
  private final boolean _bUnique;

  public ViolationPathElementComment( String sMessage ) {
    this( sMessage, null, false );
  }

  public ViolationPathElementComment( String sMessage, String sKind ) {
    this( sMessage, sKind, false );
  }

  /**
   * @param bUnique <code>true</code> when the same comment is shown only once for an element
   */
  public ViolationPathElementComment( String sMessage, String sKind, boolean bUnique ) {
    _sMessage = sMessage;
    _sKind = sKind;
    _bUnique = bUnique;
  }

  public String getMessage() {
    return _sMessage;
  }

  public String getKind() {
    return _sKind;
  }

  public boolean isUnique() {
    return _bUnique;
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof ViolationPathElementComment) ) {
      return false;
    }
    ViolationPathElementComment other = (ViolationPathElementComment)obj;
    // The unique flag takes no part in equality: equal message and kind make two comments equal.
    return equal( _sMessage, other._sMessage ) && equal( _sKind, other._sKind );
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, with 0 for a null message or kind, to keep hashCode
    // consistent with equals.
    return (_sMessage != null ? _sMessage.hashCode() : 0) * 31 + (_sKind != null ? _sKind.hashCode() : 0);
  }

  @Override
  public String toString() {
    // Example: kind "check" with message "x" gives "[check] x"; without a kind the message alone
    // is returned, even when null.
    return _sKind != null ? '[' + _sKind + "] " + _sMessage : _sMessage; //$NON-NLS-1$
  }

  /**
   * A null-safe comparison: two nulls are equal.
   */
  private static boolean equal( Object o1, Object o2 ) {
    return o1 == null ? o2 == null : o1.equals( o2 );
  }
}
