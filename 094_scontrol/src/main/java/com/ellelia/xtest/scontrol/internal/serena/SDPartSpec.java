package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.text.UString;

/**
 * Provides an identification for a Serena part - a part, part revision or a directory.
 */
public class SDPartSpec {

  public SDPartSpec( String sProductId, String sPartId, String sVariant, String sRev ) {
    _sProductId = sProductId;
    _sPartId = sPartId;
    _sVariant = sVariant;
    _sRev = sRev;
  }

  /**
   * Recover a SDPartSpec from its string representation.
   */
  public static SDPartSpec parse( String sPartSpec ) {

    int index = sPartSpec.indexOf( ':' );
    // The product id must be non-empty. The expected form is "PRODUCT:PART[.VARIANT];REV".
    if( index <= 0 ) {
      return null;
    }

    String sProductId = sPartSpec.substring( 0, index );
    String sPartId = null;
    String sVariant = null;
    String sRev = null;

    // Only the first '.' between the ':' and the first ';' splits the part id from the variant, so
    // a part id cannot contain '.'.
    int variantIndex = sPartSpec.indexOf( '.', index + 1 );
    int firstRevIndex = sPartSpec.indexOf( ';', index + 1 );
    if( variantIndex > 0 && variantIndex < firstRevIndex ) {

      sPartId = sPartSpec.substring( index + 1, variantIndex );

      // A ';' is required in both branches, and the revision runs to the end of the string.
      int revIndex = sPartSpec.indexOf( ';', variantIndex + 1 );
      if( revIndex < 0 ) {
        return null;
      }

      sVariant = sPartSpec.substring( variantIndex + 1, revIndex );
      sRev = sPartSpec.substring( revIndex + 1 );
    }
    else {

      int revIndex = sPartSpec.indexOf( ';', index + 1 );
      if( revIndex < 0 ) {
        return null;
      }

      sPartId = sPartSpec.substring( index + 1, revIndex );
      sRev = sPartSpec.substring( revIndex + 1 );
    }

    return new SDPartSpec( sProductId, sPartId, sVariant, sRev );
  }

  /**
   * Returns the partId.
   */
  public String getPartId() {
    return _sPartId;
  }

  /**
   * Returns the productId.
   */
  public String getProductId() {
    return _sProductId;
  }

  /**
   * Returns the revision.
   */
  public String getRevision() {
    return _sRev;
  }

  /**
   * Returns the variant.
   */
  public String getVariant() {
    return _sVariant;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append( _sProductId );
    sb.append( ':' );
    sb.append( _sPartId );
    if( UString.isNonEmptyTrimmed( _sVariant ) ) {
      sb.append( '.' );
      sb.append( _sVariant );
    }
    sb.append( ';' );
    sb.append( _sRev );
    return sb.toString();
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Lower-cased to stay consistent with the case-insensitive equals().
    String sValue = toString().toLowerCase();
    return sValue.hashCode();
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object o ) {

    if( !(o instanceof SDPartSpec) ) {
      return false;
    }

    SDPartSpec spec = (SDPartSpec)o;
    return spec.toString().equalsIgnoreCase( toString() );
  }

  private final String _sProductId;
  private final String _sPartId;
  private final String _sVariant;
  private final String _sRev;

}
