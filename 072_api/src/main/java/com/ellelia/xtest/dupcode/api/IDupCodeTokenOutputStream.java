package com.ellelia.xtest.dupcode.api;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Interface dla strumieni wyjściowych używanych do pliku zserializowanych tokenów.
 */
public interface IDupCodeTokenOutputStream extends DataOutput {

  /**
   * Accepts null, which DupCodeToken writes for a token without an input key.
   */
  void writeIndexedString( String sValue ) throws IOException;


  /**
   * Takes an unsigned value; the token writes file positions and hash codes through this method.
   */
  void writeCompressedUInt( int iValue ) throws IOException;

  void writeByteArray( byte[] abValue ) throws IOException;

}
