package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.text.UString;

import java.util.Properties;

/**
 * Wraps access to item metadata properties.
 */
class SDMetaInfo {

  SDMetaInfo( Properties properties ) {
    _properties = properties;
  }

  /**
   * Retrieve the project for which this metadata was generated.
   */
  public String getProject() {
    String sEncodedProject = _properties.getProperty( PROJECT );
    // Returns null when the property is missing or empty, and also when it is not valid hex.
    if( UString.isNonEmpty( sEncodedProject ) ) {
      return decodeHex( sEncodedProject );
    }
    return null;
  }

  /**
   * Retrieve the item spec for the element annotated in this metadata.
   */
  public SDItemSpec getSpec() {
    String sEncodedSpec = _properties.getProperty( SPEC );
    if( UString.isNonEmpty( sEncodedSpec ) ) {
      String sItemSpec = decodeHex( sEncodedSpec );
      if( sItemSpec != null ) {
        // May still return null if the decoded text is not a valid item spec.
        return SDItemSpec.parse( sItemSpec );
      }
    }
    return null;
  }

  /**
   * Return the relative path of the annotated item.
   */
  public String getRelativePath() {
    return _properties.getProperty( RELPATH );
  }

  /**
   * Returns <code>true</code> if the item has been extracted, <code>false</code> otherwise.
   */
  public boolean isExtracted() {
    String sExtracted = _properties.getProperty( EXTRACTED );
    // Only the exact value "1" counts as extracted. A missing property counts as false.
    return "1".equals( sExtracted ); //$NON-NLS-1$
  }

  /**
   * Reads pairs of hex digits, one char per pair, so "4142" gives "AB". Odd-length input or a
   * non-hex pair gives null.
   */
  private static String decodeHex( String text ) {
    if( (text.length() % 2) != 0 ) {
      return null;
    }
    try {
      StringBuffer result = new StringBuffer();
      final int length = text.length();
      for( int i = 0; i < length; i += 2 ) {
        final char c = (char)Integer.parseInt( text.substring( i, i + 2 ), 16 );
        result.append( c );
      }
      return result.toString();
    }
    catch( NumberFormatException e ) {
      Logger.getLogger().warn( "NumberFormatException while decoding: " + text );
      return null;
    }
  }

  private final Properties _properties;

  private static final String EXTRACTED = "is-extracted"; //$NON-NLS-1$
  private static final String PROJECT = "project"; //$NON-NLS-1$
  private static final String RELPATH = "relpath"; //$NON-NLS-1$
  private static final String SPEC = "item-spec"; //$NON-NLS-1$

}
