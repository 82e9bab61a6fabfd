/*
 * Provides one lazily created, synchronized shared LineInfo of size 1000 whose line length counts
 * a trailing CR/LF pair as one character.
 */
package com.ellelia.xtest.common.ui.resource;

/**
 * Extension for LineInfo that assumes CR/LF eol markers.
 *
 */
public final class CRLFLineInfo extends LineInfo {
  private static CRLFLineInfo INSTANCE = null;
  
  public static synchronized LineInfo getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new CRLFLineInfo( 1000 );
    }
    return INSTANCE;
  }
  
  private CRLFLineInfo( int size ) {
    super( size );
  }
  
  @Override
  protected int getLineLength( final String sLine ) {
    int length = sLine.length();
    if (sLine.endsWith( "\r\n" )) { //$NON-NLS-1$
      // For example, "ab\r\n" gives 3 rather than 4.
      length -= 1;
    }
    return length;
  }
}
