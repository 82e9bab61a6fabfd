package com.ellelia.xtest.lic.client.internal.validator.tokens;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes tokens into file.
 */
final class TokenWriter {

  /**
   * This constructor should be used before the first use of the class.
   */
  TokenWriter( File tokenFile ) {
    _file = tokenFile;
  }
  
  /**
   * Writes token into file.
   */
  synchronized void writeToken( TokenInfo tokenInfo ) throws IOException {
    // Streams open on the first token. If none are written, the file stays empty, and the reader's
    // EOF handling reads that as no tokens.
    if( _fout == null ) {
      _fout = new FileOutputStream( _file );
    }
    
    if( _out == null ) {
      // The stream header is written once per file, matching the reader's single
      // ObjectInputStream.
      _out = new ObjectOutputStream( _fout );
    }
    
    tokenInfo.writeObject( _out );
  }
  
  /**
   * Closes output streams.
   */
  synchronized void close() {
    // Closing the object stream also flushes it and closes the file stream.
    if( _out != null ) {
      try {
        _out.close();
      } catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    } else if( _fout != null ) {
      try {
        _fout.close();
      } catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }
  }

  private File _file = null;
  private FileOutputStream _fout = null;
  private ObjectOutputStream _out = null;
}
