package com.ellelia.xtest.common.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/** This implementation of properties which saves them in sorted order. */
public class PProperties extends ParasoftSortedProperties {

  /**
   * Serializes only concurrent loads into this instance. store and list take no lock.
   */
  private final Object _loadLock = new Object();

  /** Constructs a new properties. */
  public PProperties() {}

  /** Constructs a new properties. */
  public PProperties( PProperties defaults ) {
    super( defaults );
  }

  /** Prints this property list out to the specified output stream. */
  public void list( PrintStream out ) {
    toProperties().list( out );
  }

  /** Prints this property list out to the specified output stream. */
  public void list( PrintWriter out ) {
    toProperties().list( out );
  }

  /** Loads these properties from the input stream. */
  public void load( InputStream instream ) throws IOException {
    synchronized( _loadLock ) {
      UProperties.load( this, instream );
    }
  }

  /** Stores these properties to the output stream. */
  @Override
  public void store( OutputStream out, String header ) throws IOException {
    toProperties( true ).store( out, header );
  }

}
