package com.ellelia.xtest.coverage.api.results;

/**
 * An item of a testable input whose coverage is measured, e.g. a function; items may be nested.
 */
public class CoverableItem {

  private final String       _sName;
  private final String       _sId;
  private final CoverableItem _parent;

  /**
   * @param sName the display name
   * @param sId the id, unique in the testable input
   * @param parent the enclosing item, or <code>null</code>
   */
  public CoverableItem( String sName, String sId, CoverableItem parent ) {
    _sName = sName;
    _sId = sId;
    _parent = parent;
  }

  /**
   * Returns the display name.
   */
  public String getName() {
    return _sName;
  }

  /**
   * Returns the id.
   */
  public String getId() {
    return _sId;
  }

  /**
   * Returns the enclosing item, or <code>null</code>.
   */
  public CoverableItem getParent() {
    return _parent;
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    }
    if( !(obj instanceof CoverableItem) ) {
      return false;
    }
    CoverableItem item = (CoverableItem)obj;
    // Compares the whole parent chain recursively, so the same id under different parents is a
    // different item.
    return equals( _sId, item._sId ) && equals( _sName, item._sName ) && equals( _parent, item._parent );
  }

  @Override
  public int hashCode() {
    // The name is left out, so items that differ only by name share a hash but stay unequal.
    int result = _sId == null ? 0 : _sId.hashCode();
    return 31 * result + (_parent == null ? 0 : _parent.hashCode());
  }

  @Override
  public String toString() {
    // For example, "foo (f1)".
    return _sName + " (" + _sId + ')'; //$NON-NLS-1$
  }

  /**
   * Null-safe: two nulls are equal.
   */
  private static boolean equals( Object obj1, Object obj2 ) {
    return obj1 == obj2 || (obj1 != null && obj1.equals( obj2 ));
  }

}
