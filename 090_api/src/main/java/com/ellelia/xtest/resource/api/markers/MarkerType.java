package com.ellelia.xtest.resource.api.markers;

/**
 * This class represents an element (resource) marker type. Markers can be typed to represent
 * different information (persistent or otherwise).
 * <p>
 * Marker types are hierarchical and can extend a parent type.
 * </p>
 */
public final class MarkerType {

  /**
   * Constructs a new persistent root marker type.
   * 
   * @param sTypeId The marker type identifier.
   * @param sCategoryId The category of marker source.
   */
  public MarkerType(String sTypeId,
                    String sCategoryId) {
    // Root types have no parent and default to persistent with no annotation.
    this( sTypeId,
          sCategoryId,
          null,
          null,
          true );
  }

  /**
   * Constructs a new persistent child marker type.
   * 
   * @param sTypeId The marker type identifier.
   * @param parentType The parent marker type.
   */
  public MarkerType(String sTypeId,
                    MarkerType parentType) {
    // Child types inherit the parent's category id; the parent must not be null.
    this( sTypeId,
          parentType.getCategoryId(),
          parentType,
          null,
          true );
  }

  /**
   * Constructs a new root marker type.
   * 
   * @param sTypeId The marker type identifier.
   * @param sCategoryId The category of marker source.
   * @param annotation The annotation applied to this marker.
   * @param bPersistent The property defining if this marker type is installed as "persistent".
   */
  public MarkerType(String sTypeId,
                    String sCategoryId,
                    MarkerAnnotation annotation,
                    boolean bPersistent) {
    this( sTypeId,
          sCategoryId,
          null,
          annotation,
          bPersistent );
  }

  /**
   * Constructs a new child marker type.
   * 
   * @param sTypeId The marker type identifier.
   * @param parentType The parent marker type.
   * @param annotation The annotation applied to this marker.
   * @param bPersistent The property defining if this marker type is installed as "persistent".
   */
  public MarkerType(String sTypeId,
                    MarkerType parentType,
                    MarkerAnnotation annotation,
                    boolean bPersistent) {
    this( sTypeId,
          parentType.getCategoryId(),
          parentType,
          annotation,
          bPersistent );
  }

  /**
   * All public constructors delegate here; the type id must not be null because equals and
   * hashCode dereference it.
   */
  private MarkerType(String sTypeId,
                     String sCategoryId,
                     MarkerType parentType,
                     MarkerAnnotation annotation,
                     boolean bPersistent) {
    _sTypeId = sTypeId;
    _sCategoryId = sCategoryId;
    _parentType = parentType;
    _annotation = annotation;
    _bPersistent = bPersistent;
  }

  /**
   * Gets the type identifier for this marker type.
   * 
   * @return the marker type identifier.
   */
  public String getTypeId() {
    return _sTypeId;
  }

  /**
   * Gets this marker type's parent type.
   * 
   * @return the parent marker base type or <code>null</code>.
   */
  public MarkerType getParent() {
    return _parentType;
  }

  /**
   * Gets this type's category identifier.
   * 
   * @return the category identifier.
   */
  public String getCategoryId() {
    return _sCategoryId;
  }

  /**
   * Gets the preferred annotation marker for this type.
   * 
   * @return the preferred marker annotation, or <code>null</code> if none assigned.
   */
  public MarkerAnnotation getAnnotation() {
    return _annotation;
  }

  /**
   * Gets the property for specifying whether this marker is should be persistently installed.
   * 
   * @return the property defining if this marker type is installed as "persistent".
   */
  public boolean isPersistent() {
    return _bPersistent;
  }

  /**
   * Check to see if this marker type is either the given type or a descendant of it.
   * 
   * @param type The type of marker to check.
   * @return true if self-type or descendant type; false otherwise.
   */
  public boolean isTypeOf( MarkerType type ) {
    // True for the same type id or any ancestor match, so a child type matches queries for its
    // parent.
    if( equals( type ) || isDescendantOf( type ) ) {
      return true;
    }
    return false;
  }

  /**
   * Check to see if this marker type is a descendant of the given type. Self types
   * are not considered descendant.
   * 
   * @param type The type of marker to check.
   * @return true if this type is a descendant of the given type.
   */
  public boolean isDescendantOf( MarkerType type ) {
    // Starts from the parent so a type is never its own descendant; walks up to the root. A cycle
    // in parents would loop forever.
    MarkerType checkedType = getParent();
    while( checkedType != null ) {
      // Ancestors match by type id, not by identity, so a separately built type with the same id
      // counts.
      if( checkedType.equals( type ) ) {
        return true;
      }
      checkedType = checkedType.getParent();
    }
    return false;
  }

  /**
   * Hash derives from the type id only, matching equals.
   */
  @Override
  public int hashCode() {
    return _sTypeId.hashCode();
  }

  /**
   * Marker types are equal when their type identifiers are equal.
   */
  @Override
  public boolean equals( Object obj ) {
    // Only the type id is compared; category, parent, annotation and persistence are ignored, so
    // two types differing only there are equal.
    if( !(obj instanceof MarkerType) || !_sTypeId.equals( ((MarkerType) obj).getTypeId() ) ) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder sbRet = new StringBuilder();
    sbRet.append( "MarkerType [_sTypeId=" ).append( _sTypeId ).append( ", _sCategoryId=" ).append(
                                                                                                  _sCategoryId ).append(
                                                                                                                        ']' );
    return sbRet.toString();
  }

  private final String _sTypeId;
  private final String _sCategoryId;
  private final MarkerType _parentType;
  private final boolean _bPersistent;
  private final MarkerAnnotation _annotation;

  /**
   * Shared type identifiers for the problem and text marker types.
   */
  public static final String PROBLEM = "marker.problem";
  public static final String TEXT = "marker.text";
}
