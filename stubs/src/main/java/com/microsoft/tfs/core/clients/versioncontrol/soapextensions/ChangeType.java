/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** A set of kinds of changes. */
public final class ChangeType {

  public static final ChangeType NONE = new ChangeType( 0, "none" );
  public static final ChangeType ADD = new ChangeType( 1, "add" );
  public static final ChangeType EDIT = new ChangeType( 2, "edit" );
  public static final ChangeType DELETE = new ChangeType( 4, "delete" );
  public static final ChangeType BRANCH = new ChangeType( 8, "branch" );

  private final int _flags;
  private final String _sName;

  private ChangeType( int flags, String sName ) {
    _flags = flags;
    _sName = sName;
  }

  /** @return whether all the kinds of the given type are in this one */
  public boolean contains( ChangeType other ) {
    return (_flags & other._flags) == other._flags;
  }

  @Override
  public boolean equals( Object obj ) {
    return obj instanceof ChangeType && ((ChangeType)obj)._flags == _flags;
  }

  @Override
  public int hashCode() {
    return _flags;
  }

  @Override
  public String toString() {
    return _sName;
  }
}
