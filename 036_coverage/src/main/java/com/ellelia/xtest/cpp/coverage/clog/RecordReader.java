/*
 * Reads a coverage log as a sequence of records, each an 8-byte head (record kind, payload length,
 * process id) followed by that many payload bytes, and counts bytes consumed against the file
 * size. Its static helpers decode little-endian unsigned shorts and ints at given offsets and are
 * also used by LogReader on payloads.
 */
package com.ellelia.xtest.cpp.coverage.clog;

import com.ellelia.xtest.cpp.coverage.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class RecordReader {
    private final BufferedInputStream _istream;
    private final long _totalBytes;
    /**
     * Bytes consumed so far, including those of a short final read, so exceptions can report how
     * far reading got.
     */
    private long _readBytes = 0;

    static class ClogRecord {
        private final int _kind;
        private final int _processId;
        private final byte[] _data;

        public ClogRecord( int kind, int processId, byte[] data ) {
            _kind = kind;
            _processId = processId;
            _data = data;
        }

        int getKind() {
            return _kind;
        }

        int getProcessId() {
            return _processId;
        }

        byte[] getData() {
            return _data;
        }
    }

    static final int _REC_HEAD_LEN = 8; // SHORT recType + SHORT dataLen + INT processId

    RecordReader( File file ) throws IOException {
        FileInputStream fis = new FileInputStream( file );
        _istream = new BufferedInputStream( fis );
        try {
            // The size is queried after the stream is open, so on failure the stream is closed
            // before rethrowing.
            _totalBytes = fis.getChannel().size();
            Logger.getLogger().debug( "Size of .clog file: " + _totalBytes );
        } catch( IOException e ) {
            close();
            throw e;
        }
    }

    ClogRecord readRecord() throws LogReaderException, IOException {
        //end of file reached before (maybe only buffer), don't continue further
        if( _readBytes >= _totalBytes ) {
            Logger.getLogger().debug( "End of .clog file reached: " + _readBytes + " of " + _totalBytes );
            return null; // closing will be done in finally block in caller 'read' method
        }

        byte[] data = new byte[_REC_HEAD_LEN];
        if( readData( data ) ) {
            int tag = makeUnsignedShort( data );
            int toRead = extractUnsignedShort( data, 2 );
            int processId = extractInt( data, 4 );
            // the record length must not exceed the size of the data file
            if( toRead >= 0 && toRead < _totalBytes ) {
                data = new byte[toRead];
                if( readData( data ) ) {
                    return new ClogRecord( tag, processId, data );
                }
            }
        }
        // Reached on a short head or payload read, or on an impossible length.
        throw new LogReaderException( Messages.getString( Messages.RecordReader_CORRUPTED_DATA_RECORD ) );
    }

    void close() {
        try {
            _istream.close();
        } catch( IOException e ) {
            Logger.getLogger().error( "IOException while closing coverage data file " + e );
        }
    }

    long getTotalBytes() {
        return _totalBytes;
    }

    long getReadBytes() {
        return _readBytes;
    }

    /**
     * A single read call; returns false unless it filled the whole array, so readRecord treats a
     * short read as corruption.
     */
    private boolean readData( byte[] data ) throws IOException {
        int bytes = _istream.read( data );
        if( bytes > 0 ) {
            _readBytes += bytes;
        }
        return bytes == data.length;
    }

    private static int makeUnsignedByte( byte b ) {
        return b & 0xFF; //remove sign bit if otherwise set
    }

    private static int makeUnsignedShort( byte[] data ) {
        // Byte 1 is the high byte: bytes 34 12 give 0x1234.
        return makeUnsignedByte( data[1] ) << 8 | makeUnsignedByte( data[0] );
    }

    static int extractUnsignedShort( byte[] data, int pos ) {
        return makeUnsignedShort( extractBytes( data, pos, 2 ) );
    }

    private static int makeInt( byte[] data ) {
        // The short at offset 2 is the high half: bytes 01 00 02 00 give 0x00020001, that is
        // 131073.
        return extractUnsignedShort( data, 2 ) << 16 | makeUnsignedShort( data );
    }

    static int extractInt( byte[] data, int pos ) {
        return makeInt( extractBytes( data, pos, 4 ) );
    }

    /**
     * Reading past the end throws ArrayIndexOutOfBoundsException, which LogReader.read reports as
     * a corrupted file.
     */
    static byte[] extractBytes( byte[] data, int pos, int len ) {
        byte[] result = new byte[len];
        for( int i = 0; i < len; i++ ) {
            result[i] = data[pos + i];
        }
        return result;
    }
}
