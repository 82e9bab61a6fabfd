/*
 * Adds three reads to DataInput: indexed strings, compressed unsigned ints and byte arrays, each
 * able to throw IOException.
 */
package com.ellelia.xtest.dupcode.api;

import java.io.DataInput;
import java.io.IOException;

/**
 * Interface dla strumieni wejściowych zserializowanych tokenów.
 */
public interface IDupCodeTokenInputStream extends DataInput {

  String readIndexedString() throws IOException;


  int readCompressedUInt() throws IOException;

  byte[] readByteArray() throws IOException;

}
