/*
 * Splits a coverage MAP file into tagged records and decodes little-endian numbers from them. Each
 * record starts with a six-byte header: a two-byte tag, then a four-byte total length that
 * includes the header. The record body ends with a copy of the tag. readRecord returns only the
 * body, so callers find the tag through getRecordTag and read fields by offset with the static
 * extract helpers. A null result marks either the end of the data or a corrupted record.
 */
package com.ellelia.xtest.cpp.util.coverage.statical;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class RecordReader
{
    private final BufferedInputStream _istream; // input stream for reading

    private final int _totalAvailable;          // total available size of the input stream

    private static final int _REC_TAG_LEN = 2;  // record tag length
    private static final int _REC_HEAD_LEN = 6; // record header length


    /**
     * Constructor
     * @param mapFile  MAP file
     * @exception IOException if error occurs
     */
    RecordReader( File mapFile ) throws IOException
    {
        _istream = new BufferedInputStream( new FileInputStream( mapFile ) );

        try
        {
            // The byte count available right after opening is the upper bound for every record
            // body size. If this query fails, the stream is closed before rethrowing, because the
            // caller never receives an object it could close.
            _totalAvailable = _istream.available();
        }
        catch ( IOException ioe )
        {
            close();
            throw ioe;
        }
    }


    /**
     * Reads one record data
     * @return  data read as an array of bytes or <code>null</code> if nothing (more data) has been read again
     */
    byte[] readRecord()
    {
        byte[] data = new byte[ _REC_HEAD_LEN ];

        // read header
        boolean result = readData( data );

        if( result )
        {
            int tag = makeUnsignedShort( data );

            // The stored length counts the six header bytes, so a header with length 20 leaves 14
            // body bytes to read.
            int toRead = extractInt( data, _REC_TAG_LEN ) - _REC_HEAD_LEN;

            // validate record size
            result = (toRead >= _REC_TAG_LEN && toRead < _totalAvailable);
            // A body needs at least room for the trailing tag copy and must be smaller than the
            // available byte count, so a zero or negative length counts as corruption.
            if( result )
            {
                data = new byte[ toRead ];

                result = readData( data );
                if( result )
                {
                    // The body's last two bytes must repeat the header tag, for example 0x2002 in
                    // both places; a mismatch is reported as corruption.
                    result = (getRecordTag( data ) == tag);
                }
            }

            if ( !result )
            {
                Logger.getLogger().error( "Corrupted coverage data record detected." );
            }
        }

        if( !result )
        {
            data = null;
        }

        return data;
    }


    /**
     * Close stream
     */
    void close()
    {
        try
        {
            _istream.close();
        }
        catch ( IOException ioe )
        {
            Logger.getLogger().error( "IOException while closing coverage data file " + ioe );
        }
    }


    // help methods

    private boolean readData( byte[] data )
    {
        boolean result = false;

        try
        {
            int bytes = _istream.read( data );

            // A read shorter than the buffer, including -1 at end of stream, stops reading instead
            // of returning partial data.
            result = (bytes == data.length);

            if( !result )
            {
                Logger.getLogger().debug( "End of coverage data file reached." );
            }
        }
        catch ( IOException e )
        {
            result = false;
            Logger.getLogger().error( "IOException while reading coverage data file: " + e );
        }

        return result;
    }


    static int getRecordTag( byte[] data )
    {
        return extractUnsignedShort( data, data.length-_REC_TAG_LEN );
    }


    static int makeUnsignedByte( byte b )
    {
        return (0xFF & b);
    }


    static int makeUnsignedShort( byte[] data )
    {
        // Values are little-endian: the bytes 0x02 and 0x20 give 0x2002.
        return (makeUnsignedByte( data[1] ) << 8) | (makeUnsignedByte( data[0] ));
    }


    static int extractUnsignedShort( byte[] data, int pos )
    {
        return makeUnsignedShort( extractBytes( data, pos, 2 ) );
    }


    static int makeInt( byte[] data )
    {
        // The high half comes from bytes 2 and 3, so an int is four little-endian bytes, and a set
        // top bit yields a negative value.
        return (extractUnsignedShort( data, 2 ) << 16) | (makeUnsignedShort( data ));
    }


    static int extractInt( byte[] data, int pos )
    {
        return makeInt( extractBytes( data, pos, 4 ) );
    }


    static byte[] extractBytes( byte[] data, int pos, int len )
    {
        byte[] result = new byte[len];

        for( int i = 0; i < len; i++ )
        {
            result[i] = data[pos+i];
        }

        return result;
    }
}
