package com.ellelia.xtest.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Provides utility methods for reading contents from URIs.
 */
public final class URIContentsReader {

  private URIContentsReader() {
    // private constructor
  }

  /**
   * Returns contents from provided URI in form of <code>InputStream</code> on contents.
   * @param uri uri location to read
   * @return new instance of input stream on the content
   * @throws IOException if cannot read contents for given URI
   */
  public static synchronized InputStream getContents( String uri ) throws IOException {
    // The whole content is read into memory before the stream is returned, so the caller does not
    // need to close any network resource.
    byte[] contents = getByteContents( uri );
    return new ByteArrayInputStream( contents );
  }

  /**
   * Returns content of provided URI as bytes.
   * @param uri URI whose content is to be read
   * @return byte content of provided URI; in case of no contents, array will be empty byte array
   * @throws IOException if cannot read contents for given URI
   */
  public static synchronized byte[] getByteContents( String uri ) throws IOException {
    InputStream urlStream = null;
    byte[] contents = null;

    try {
      URL url = new URL( uri );
      urlStream = new BufferedInputStream( url.openStream() );
      contents = UIO.toByteArray( urlStream );
    } finally {
      // The stream is closed even when reading fails; an invalid URL throws MalformedURLException,
      // which is an IOException.
      UIO.close( urlStream );
    }

    if( contents == null ) {
      contents = _EMPTY_CONTENTS;
    }

    return contents;
  }

  /**
   * The empty Content.
   */
  private static final byte[] _EMPTY_CONTENTS = new byte[0];
}
