package com.ellelia.xtest.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class is an unsynchronized clone of java.io.ByteArrayOutputStream.
 * Use it instead of java.io.ByteArrayOutputStream unless synchronization
 * is really needed.
 * 
 * You can create an unsynchronized byte array output stream with
 * <pre>
 *   import com.ellelia.xtest.common.io.UnsynchronizedByteArrayOutputStream;
 *   UnsynchronizedByteArrayOutputStream os = new UnsynchronizedByteArrayOutputStream();
 * </pre>
 * 
 * This implementation does not permit null argument for all methods.
 */
public class UnsynchronizedByteArrayOutputStream extends OutputStream {

  /**
   * The buffer where data is stored.
   */
  protected byte _buf[];

  /**
   * The number of valid bytes in the buffer.
   */
  protected int _count;

  /**
   * Creates a new byte array output stream. The buffer capacity is
   * initially 32 bytes, though its size increases if necessary.
   */
  public UnsynchronizedByteArrayOutputStream() {
    this(32);
  }

  /**
   * Creates a new byte array output stream, with a buffer capacity of
   * the specified size, in bytes.
   *
   * @param   size   the initial size.
   * @exception  IllegalArgumentException if size is negative.
   */
  public UnsynchronizedByteArrayOutputStream(int size) {
    super();
    _count = 0;
    if (size < 0) {
      throw new IllegalArgumentException("Negative initial size: "
                                         + size);
    }
    // A size of 0 is allowed. The first write still grows the buffer, because doubling 0 gives 0
    // and Math.max then picks the needed count.
    _buf = new byte[size];
  }

  /**
   * Writes the specified byte to this byte array output stream.
   * 
   * @exception  OutOfMemoryError  may be thrown
   */
  @Override
  public void write(int b) { 
    // Growth takes whichever is larger, double the capacity or the exact size needed. For example,
    // 32 bytes with 33 needed gives 64, and 0 with 1 needed gives 1.
    int newcount = _count + 1;
    if (newcount > _buf.length) {
      // At 2^30 bytes or more the shift goes negative, and Math.max falls back to newcount.
      byte newbuf[] = new byte[Math.max(_buf.length << 1, newcount)];
      System.arraycopy(_buf, 0, newbuf, 0, _count);
      _buf = newbuf;
    }
    _buf[_count] = (byte)b;
    _count = newcount;
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array
   * starting at offset <code>off</code> to this byte array output stream.
   *
   * @param   b     the data.
   * @param   off   the start offset in the data.
   * @param   len   the number of bytes to write.
   * @exception  NullPointerException if b is null
   * @exception IndexOutOfBoundsException - if off is negative, len is negative, or len is greater than b.length - off
   * @exception  OutOfMemoryError  may be thrown
   */
  @Override
  public void write(byte b[], int off, int len) {
    // Bounds are checked before the zero-length shortcut, so bad offsets throw even when len is 0.
    // A null array throws NullPointerException from b.length.
    if ((off < 0) || (off > b.length) || (len < 0) ||
        ((off + len) > b.length)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return;
    }
    int newcount = _count + len;
    if (newcount > _buf.length) {
      byte newbuf[] = new byte[Math.max(_buf.length << 1, newcount)];
      System.arraycopy(_buf, 0, newbuf, 0, _count);
      _buf = newbuf;
    }
    // _count is updated only after the copy, so an OutOfMemoryError during growth leaves the
    // stream as it was.
    System.arraycopy(b, off, _buf, _count, len);
    _count = newcount;
  }

  /**
   * Writes the complete contents of this byte array output stream to
   * the specified output stream argument, as if by calling the output
   * stream's write method using <code>out.write(_buf, 0, _count)</code>.
   *
   * @param      out   the output stream to which to write the data.
   * @exception  IOException  if an I/O error occurs.
   */
  public void writeTo(OutputStream out) throws IOException {
    // Only the valid bytes are written. The stale tail beyond _count never leaves the buffer.
    out.write(_buf, 0, _count);
  }

  /**
   * Resets the <code>_count</code> field of this byte array output
   * stream to zero, so that all currently accumulated output in the
   * output stream is discarded. The output stream can be used again,
   * reusing the already allocated buffer space.
   */
  public void reset() {
    // The capacity never shrinks. Old bytes stay in the array until they are overwritten.
    _count = 0;
  }

  /**
   * Creates a newly allocated byte array. Its size is the current
   * size of this output stream and the valid contents of the buffer
   * have been copied into it.
   *
   * @return  the current contents of this output stream, as a byte array.
   */
  public byte toByteArray()[] {
    byte newbuf[] = new byte[_count];
    System.arraycopy(_buf, 0, newbuf, 0, _count);
    return newbuf;
  }

  /**
   * Returns the current size of the buffer.
   *
   * @return  the value of the <code>_count</code> field, which is the number
   *          of valid bytes in this output stream.
   */
  public int size() {
    return _count;
  }

  /**
   * Converts the buffer's contents into a string, translating bytes into
   * characters according to the platform's default character encoding.
   *
   * @return String translated from the buffer's contents.
   */
  @Override
  public String toString() {
    // This uses the platform default charset, so non-ASCII bytes can decode differently on
    // different machines.
    return new String( _buf, 0, _count );
  }

  /**
   * Converts the buffer's contents into a string, translating bytes into
   * characters according to the specified character encoding.
   *
   * @param   enc  the encoding to use for translating to characters.
   * @return String translated from the buffer's contents.
   * @exception UnsupportedEncodingException
   *       If the named charset is not supported
   */
  public String toString(String enc) throws UnsupportedEncodingException {
    // An unknown charset name throws UnsupportedEncodingException.
    return new String( _buf, 0, _count, enc );
  }

  /**
   * Closing this stream has no effect. The methods in
   * this class can be called after the stream has been closed without
   * generating an <tt>IOException</tt>.
   */
  @Override
  public void close() throws IOException {
  }
}
