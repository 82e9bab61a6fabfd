package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.text.UString;

/**
 * Provides an identification for a Serena element - an item or a directory.
 */
public class SDItemSpec {

  /**
   * Provides an item specification out of a directory representation.
   */
  public static SDItemSpec asDir( String sProductId ) {
    // A single space marks the unset fields, and SDPath.isDir() tests the item id against it to
    // spot directories.
    return new SDItemSpec( sProductId, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED );
  }

  public SDItemSpec( String sProductId, String sItemId, String sVariant, String sItemType, String sRevision ) {
    _sProductId = sProductId;
    _sItemId = sItemId;
    _sVariant = sVariant;
    _sItemType = sItemType;
    _sRevision = sRevision;
  }

  /**
   * Recover a SDItemSpec from its string representation.
   */
  public static SDItemSpec parse( String sItemSpec ) {
    String sProductId = null;
    String sItemId = null;
    String sVariant = null;
    String sItemType = null;
    String sRev = null;

    // The product id must be non-empty, so a spec that starts with ':' or has no ':' is rejected.
    int index = sItemSpec.indexOf( ':' );
    if( index <= 0 ) {
      return null;
    }
    sProductId = sItemSpec.substring( 0, index );
    int lIndex = index + 1;

    // When a ';' is present, the variant dot is the last '.' before it, so item ids that contain
    // dots still parse.
    int rIndex = sItemSpec.indexOf( ';', lIndex );
    if( rIndex > 0 ) {
      index = sItemSpec.lastIndexOf( '.', rIndex );
    }
    else {
      index = sItemSpec.indexOf( '.', lIndex );
    }

    // The '-' before the item type must follow the variant, or after the item id when there is no
    // variant. For example "P:ITEM.V-SRC;1" gives item ITEM, variant V, type SRC and revision 1.
    if( index > 0 ) {
      sItemId = sItemSpec.substring( lIndex, index );
      lIndex = index + 1;
      index = sItemSpec.indexOf( '-', lIndex );
      if( index < 0 ) {
        return null;
      }
      sVariant = sItemSpec.substring( lIndex, index );
      lIndex = index + 1;
    }
    else {
      index = sItemSpec.indexOf( '-', lIndex );
      if( index < 0 ) {
        return null;
      }
      sItemId = sItemSpec.substring( lIndex, index );
      lIndex = index + 1;
    }

    // The ';' before the revision is required, and the revision runs to the end of the string and
    // may be empty.
    index = sItemSpec.indexOf( ';', lIndex );
    if( index <= 0 ) {
      return null;
    }
    sItemType = sItemSpec.substring( lIndex, index );
    sRev = sItemSpec.substring( index + 1 );

    return new SDItemSpec( sProductId, sItemId, sVariant, sItemType, sRev );
  }

  /**
   * Generate an itemId from a file name.
   */
  public static String createItemId( String sFileName ) {
    // Dots become spaces and the separator characters ':', '-' and ';' become '_', so the result
    // cannot break parse(). "my-file.c" becomes "MY_FILE C".
    String sItemId = sFileName.replace( '.', ' ' );
    sItemId = sItemId.replace( '-', '_' );
    sItemId = sItemId.replace( ':', '_' );
    sItemId = sItemId.replace( ';', '_' );
    return sItemId.toUpperCase().trim();
  }

  /**
   * Returns the productId.
   */
  public String getProductId() {
    return _sProductId;
  }

  /**
   * Returns the itemId.
   */
  public String getItemId() {
    return _sItemId;
  }

  /**
   * Returns the variant.
   */
  public String getVariant() {
    return _sVariant;
  }

  /**
   * Returns the itemType.
   */
  public String getItemType() {
    return _sItemType;
  }

  /**
   * Returns the revision.
   */
  public String getRevision() {
    return _sRevision;
  }

  /**
   * Returns the string representation.
   * @param bIncludeRev if <code>true</code> include the revision in the generation of the string representation.
   * @return String representation of this entry.
   */
  public String toString( boolean bIncludeRev ) {
    StringBuffer sb = new StringBuffer();
    sb.append( _sProductId );
    sb.append( ':' );
    sb.append( _sItemId );
    // A blank or unset variant, such as UNDEFINED, is left out along with its '.'.
    if( UString.isNonEmptyTrimmed( _sVariant ) ) {
      sb.append( '.' );
      sb.append( _sVariant );
    }
    sb.append( '-' );
    sb.append( _sItemType );
    if( bIncludeRev && UString.isNonEmpty( _sRevision ) ) {
      sb.append( ';' );
      sb.append( _sRevision );
    }
    return sb.toString();
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return toString( true );
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Lower-cased to match the case-insensitive equals(), so equal specs get equal hashes.
    String sValue = toString().toLowerCase();
    return sValue.hashCode();
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object o ) {

    if( !(o instanceof SDItemSpec) ) {
      return false;
    }

    SDItemSpec spec = (SDItemSpec)o;
    return spec.toString().equalsIgnoreCase( toString() );
  }

  private String _sProductId = null;
  private String _sItemId = null;
  private String _sVariant = null;
  private String _sItemType = null;
  private String _sRevision = null;

  static final String UNDEFINED = " ";

}
