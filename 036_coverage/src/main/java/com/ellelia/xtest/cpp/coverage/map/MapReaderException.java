/*
 * Signals a map file that cannot be read, is corrupted, or has an unsupported header format or
 * version.
 */
package com.ellelia.xtest.cpp.coverage.map;

public class MapReaderException extends Exception {

  private static final long serialVersionUID = 1L;

  public MapReaderException( String message ) {
    super( message );
  }

  public MapReaderException( Throwable cause ) {
    super( cause );
  }

  public MapReaderException( String message, Throwable cause ) {
    super( message, cause );
  }
}
