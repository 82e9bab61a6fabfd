package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.encoding.EncodingUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This stream is a fast `java.io.ByteArrayOutputStream` alternative.</br>
 * It is not thread safe, so it must only be used when writing to it occurs from a single thread. This usually
 * means that this stream is for single use only because once data is written to it, it will be typically
 * transformed into an array of bytes (see {@link #toByteArray()} and then the resulting array will be further
 * used or converted to <code>string</code> using one of the string conversion methods (for example:
 * {@link #toString(String)}.
 */
public class UnsynchronizedByteArrayOutputStream extends OutputStream {
    /** The buffer holding streamed bytes. It is protected but it should be treated as
     * an internal field which may be changed in the future, so beware that using it in third-party code is
     * highly discouraged. */
    protected byte[] _buf;

    /** The current number of bytes stored in the internal memory block. It is protected
     * but it should be treated as an internal field which may be changed in the future, so beware that using it
     * in third-party code is highly discouraged. */
    protected int _count = 0;

    /**
     * Creates a new UnsynchronizedByteArrayOutputStream with default preallocated internal memory block size
     * (32 bytes).
     */
    public UnsynchronizedByteArrayOutputStream() {
        this( 32 );
    }

    /**
     * Creates a new UnsynchronizedByteArrayOutputStream with specified preallocated internal memory block size.
     *
     * @param   size
     *          The given preallocated byte array size.
     */
    public UnsynchronizedByteArrayOutputStream( int size ) {
        if( size < 0 ) {
            throw new IllegalArgumentException(
                    new StringBuilder( "Negative initial size: " ).append( size ).toString() ); //$NON-NLS-1$
        }
        _buf = new byte[size];
    }

    public void write( int b ) {
        int newcount = _count + 1;
        // Growth doubles the capacity, or takes the exact needed size if that is larger. For
        // example, a 0-byte initial buffer grows to 1, then 2, then 4.
        if( newcount > _buf.length ) {
            byte newbuf[] = new byte[Math.max( _buf.length << 1, newcount )];
            System.arraycopy( _buf, 0, newbuf, 0, _count );
            _buf = newbuf;
        }
        _buf[_count] = (byte) b;
        _count = newcount;
    }

    /**
     * Writes bytes to this output stream.
     */
    public void write( byte bBuffer[], int off, int len ) {
        // The bounds check runs before the empty-write shortcut, so bad indices throw even when
        // len is 0. For very large off plus len the sum can overflow and pass this check.
        if( ( off < 0 ) || ( off > bBuffer.length ) || ( len < 0 ) || ( ( off + len ) > bBuffer.length ) ) {
            throw new IndexOutOfBoundsException();
        }
        if( len == 0 ) {
            return;
        }
        // An int sum, so totals past Integer.MAX_VALUE overflow and arraycopy then fails.
        int newcount = _count + len;
        if( newcount > _buf.length ) {
            byte newbuf[] = new byte[Math.max( _buf.length << 1, newcount )];
            System.arraycopy( _buf, 0, newbuf, 0, _count );
            _buf = newbuf;
        }
        System.arraycopy( bBuffer, off, _buf, _count, len );
        _count = newcount;
    }

    /**
     * Transfers all the stored bytes to the output stream specified. Writing is done in one operation. It is mainly
     * an optimized replacement or <code>toByteArray()</code> + <code>write()</code> which saves allocating
     * temporary array of bytes.
     *
     * @param out the <code>OutputStream</code> to transfer the data to
     *
     * @throws IOException if an I/O error occurs.
     *
     * @see UnsynchronizedByteArrayOutputStream#toByteArray()
     */
    public void writeTo( OutputStream out ) throws IOException {
        // Writes straight from the internal buffer with no copy.
        out.write( _buf, 0, _count );
    }

    /**
     * Resets the count field of this UnsynchronizedByteArrayOutputStream to zero, so that all currently
     * accumulated output in the output stream is discarded. The output stream can be used again, reusing the
     * already allocated buffer space.
     */
    public void reset() {
        // Only the count is reset; old bytes stay in the buffer and the capacity is kept.
        _count = 0;
    }

    /**
     * Creates a newly allocated byte array. Its size is the current size of this output stream and the valid
     * contents of the buffer have been copied into it.
     *
     * @return  the current contents of this output stream, as a byte array.
     * @see     UnsynchronizedByteArrayOutputStream#size()
     */
    public byte toByteArray()[] {
        byte newbuf[] = new byte[_count];
        System.arraycopy( _buf, 0, newbuf, 0, _count );
        return newbuf;
    }

    /**
     * Returns the current size of the internal buffer;
     *
     * @return the value of the <code>count</code> field.
     *
     * @see     UnsynchronizedByteArrayOutputStream#toByteArray()
     */
    public int size() {
        return _count;
    }

    /**
     * Converts the buffer's contents into a string decoding bytes using the native encoding.
     * The length of the new <tt>String</tt> is a function of the character set, and hence may not be equal to
     * the size of the buffer.
     *
     * @return String decoded from the buffer's contents.
     */
    public String toString() {
        // Decodes only the first _count bytes, never the unused capacity.
        return new String( _buf, 0, _count, EncodingUtil.getNativeEncoding() );
    }

    /**
     * Converts the buffer's contents into a string by decoding the bytes using the specified encoding.
     *
     * @param      enc   the name of a supported character encoding.
     * @return the string decoded from the buffer's contents.
     * @exception  UnsupportedEncodingException
     *             if the named encoding is not supported.
     */
    public String toString( String enc ) throws UnsupportedEncodingException {
        return new String( _buf, 0, _count, enc );
    }

    /**
     * Closing a <tt>UnsynchronizedByteArrayOutputStream</tt> has no effect. The methods in this class can
     * be called after the stream has been closed without generating an <tt>IOException</tt>.
     */
    public void close() throws IOException {
    }

}
