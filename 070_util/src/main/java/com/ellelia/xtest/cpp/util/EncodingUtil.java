/*
 * Resolves the native charset once, at class load, from the native.encoding system property, and
 * falls back to the JVM default charset when the property is absent or unusable.
 */
package com.ellelia.xtest.cpp.util;

import java.nio.charset.Charset;

public class EncodingUtil {

  private static Charset _NATIVE_ENCODING = null;

  static {
    try {
      // use native.encoding to get native file encoding
      String sEncoding = System.getProperty( "native.encoding" );
      if( sEncoding != null ) {
        _NATIVE_ENCODING = Charset.forName( sEncoding );
      } else {
        _NATIVE_ENCODING = Charset.defaultCharset();
      }
    } catch( Throwable t ) {
      // Any failure here, such as an unsupported charset name, still leaves a non-null charset.
      _NATIVE_ENCODING = Charset.defaultCharset();
      Logger.getLogger().error( "Failed to get native charset. Use default charset " + _NATIVE_ENCODING.name(), t );
    }
  }

  public static Charset getNativeEncoding() {
    return _NATIVE_ENCODING;
  }

}
