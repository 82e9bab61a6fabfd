package com.ellelia.xtest.lic.client.internal.validator.tokens;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads tokens from file.
 */
final class TokenReader {

  /**
   * This constructor should be used before the first use of the class.
   */
  TokenReader( File tokenFile ) {
    _file = tokenFile;
  }
  
  /**
   * Reads next token, or returns null if there is no next token.
   */
  synchronized TokenInfo readToken() throws IOException {
    // Both checks run on every call. A missing or unreadable file, or end of file, yields null,
    // which ends the caller's loop.
    if( !_file.isFile() ) {
      return null;
    }
    
    if( !_file.canRead() ) {
      Logger.getLogger().warn( "Cannot read token file: " + _file.getAbsolutePath());
      return null;
    }
    
    try {
      if( _fis == null ) {
        _fis = new FileInputStream( _file );
      }
      
      // One ObjectInputStream serves the whole file because the writer emits a single stream
      // header.
      if( _in == null ) {
        _in = new ObjectInputStream( _fis );
      }
      
      final TokenInfo info = new TokenInfo();
      info.readObject( _in );
      return info;
    } catch( EOFException eofe ) {
      return null;
    }
  }
  
  /**
   * Closes input streams.
   */
  synchronized void close() {
    // Closing the object stream also closes the file stream beneath it.
    if( _in != null ) {
      try {
        _in.close();
      } catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    } else if( _fis != null ) {
      try {
        _fis.close();
      } catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }
  }
  
  private File _file = null;
  private FileInputStream _fis = null;
  private ObjectInputStream _in = null;
}
