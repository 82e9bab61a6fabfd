/*
 * Wraps a stream and folds every byte read into a hash (h = 31 * h + byte), with all line endings
 * counted as a single '\n'. CR, LF and CRLF therefore hash alike. A CR is held in
 * _prevCarrageReturn until the next byte shows whether an LF follows. Both read methods share this
 * hash and pending flag, so they can be mixed on one stream.
 */
package com.ellelia.xtest.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A hashing input stream.
 */
public class HashingInputStream extends InputStream {
  private final InputStream _in;
  private int _hash;
  private boolean _prevCarrageReturn;

  private static final int LINE_FEED = '\n';
  private static final int CARRIAGE_RETURN = '\r';

  /**
   * Creates hashing input stream.
   */
  public HashingInputStream(InputStream in) {
    if (in == null) {
      throw new NullPointerException("wrapped stream is null");
    }
    _in = in;
  }

  /**
   * Get the hash code.
   * @return the hash code
   */
  public int getHash() {
    // A CR still pending at the end is counted as '\n' here. For example, for "a\r" the stored
    // hash is 97, and this returns 31 * 97 + 10 = 3017.
    return _prevCarrageReturn ? 31 * _hash + '\n' : _hash;
  }

  /**
   * Get the unprocessed hash code.
   * @return the unprocessed hash code
   */
  int getUnprocessedHash() {
    return _hash;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  @Override
  public int read() throws IOException {
    int val = _in.read();
    // The -1 end marker is not hashed.
    if (val >= 0) {
      appendByte(val);
    }
    return val;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read(byte[], int, int)
   */
  @Override
  public int read(byte[] buff, int off, int len) throws IOException {
    int numBytes = _in.read(buff, off, len);

    // At end of stream numBytes is -1, so endOffset equals off and the loop hashes nothing.
    int endOffset = Math.max(off, off + numBytes);
    // The loop works on local copies and writes them back afterwards.
    boolean prevCR = _prevCarrageReturn;
    int hash = _hash;

    for (int i = off; i < endOffset; i++) {
      int value = buff[i] & 0xff;
      if (prevCR) {
        // A pending CR adds '\n' first. An LF that follows is consumed, so "\r\n" and "\n" both
        // add 10 once. A second CR stays pending, so "\r\r" adds two.
        hash = 31 * hash + LINE_FEED;
        if (value == LINE_FEED) {
          prevCR = false;
        }
        else if (value != CARRIAGE_RETURN) {
          prevCR = false;
          hash = 31 * hash + value;
        }
      }
      else {
        if (value == CARRIAGE_RETURN) {
          prevCR = true;
        }
        else {
          hash = 31 * hash + value;
        }
      }
    }

    _prevCarrageReturn = prevCR;
    _hash = hash;

    return numBytes;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#close()
   */
  @Override
  public void close() throws IOException {
    if (_in != null) {
      _in.close();
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#available()
   */
  @Override
  public int available() throws IOException {
    return _in.available();
  }

  /**
   * Applies the same line-ending rules as the loop in read(byte[], int, int), one byte at a time.
   */
  private void appendByte(int value) {
    if (_prevCarrageReturn) {
      _hash = 31 * _hash + '\n';
      if (value == '\n') {
        _prevCarrageReturn = false;
      }
      else if (value != '\r') {
        _prevCarrageReturn = false;
        _hash = 31 * _hash + value;
      }
    }
    else {
      if (value == '\r') {
        _prevCarrageReturn = true;
      }
      else {
        _hash = 31 * _hash + value;
      }
    }
  }
}
