/*
 * Checked exception raised while reading a coverage log. It carries how many bytes had been read
 * and the file's total size; both stay BYTES_UNSPECIFIED (-1) until LogReader sets them from its
 * record reader.
 */
package com.ellelia.xtest.cpp.coverage.clog;

public class LogReaderException extends Exception {

    private static final long serialVersionUID = 1L;
    private long _clogReadBytes = BYTES_UNSPECIFIED; // value of how many bytes read in data file 
    private long _clogTotalBytes = BYTES_UNSPECIFIED; // value of file total bytes

    /**
     * Marks a byte count that was never set.
     */
    public static final long BYTES_UNSPECIFIED = -1;

    public LogReaderException( String message ) {
        super( message );
    }

    public LogReaderException( Throwable cause ) {
        super( cause );
    }

    public LogReaderException( String message, Throwable cause ) {
        super( message, cause );
    }

    public void setReadBytes( long clogReadBytes ) {
        _clogReadBytes = clogReadBytes;
    }

    public void setTotalBytes( long clogTotalBytes ) {
        _clogTotalBytes = clogTotalBytes;
    }

    public long getReadBytes() {
        return _clogReadBytes;
    }

    public long getTotalBytes() {
        return _clogTotalBytes;
    }
}
