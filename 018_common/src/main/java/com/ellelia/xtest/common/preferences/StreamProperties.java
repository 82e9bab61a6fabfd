/*
 * Package-private properties type for the stream store: listing and saving go through a
 * toProperties() conversion, and loading goes through UProperties.
 */
package com.ellelia.xtest.common.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

class StreamProperties
extends ParasoftSortedProperties
{

  StreamProperties() {}

  /**
   * The stream store passes its default table here as the parent's defaults.
   */
  StreamProperties( StreamProperties defaults ) {
    super( defaults );
  }

  void list( PrintStream out ) {
    toProperties().list( out );
  }

  void list( PrintWriter out ) {
    toProperties().list( out );
  }

  public void load( InputStream instream ) throws IOException
  {
    UProperties.load( this, instream );
  }

  public void store( OutputStream out, String header ) throws IOException
  {
    toProperties( true ).store( out, header );
  }
}
