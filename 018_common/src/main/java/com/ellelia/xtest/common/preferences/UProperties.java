package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.preference.api.ParasoftProperties;
import com.ellelia.xtest.preference.api.ParasoftProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Helpers of {@link ParasoftProperties}.
 */
public final class UProperties {

  private UProperties() {
    // static helpers only
  }

  /**
   * Reads the properties file format from the stream into the properties; each value becomes a
   * {@link ParasoftProperty}.
   */
  @SuppressWarnings( "unchecked" )
  public static void load( ParasoftProperties properties, InputStream instream ) throws IOException {
    Properties loaded = new Properties();
    loaded.load( instream );
    // Only entries whose key and value are both Strings are copied.
    for( String sKey : loaded.stringPropertyNames() ) {
      properties.put( sKey, new ParasoftProperty( loaded.getProperty( sKey ) ) );
    }
  }
}
