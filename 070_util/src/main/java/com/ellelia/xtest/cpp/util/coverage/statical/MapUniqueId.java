package com.ellelia.xtest.cpp.util.coverage.statical;

/**
 * Bytes are taken as signed values; a byte of 0x80 or above is added as negative and borrows from
 * the higher bytes, so the value differs from plain big-endian reading. Equal byte arrays always
 * give equal ids.
 */
@SuppressWarnings("nls")

/**
 * Static coverage map file unique id
 */
public class MapUniqueId
{
    // Unique id:
    private final Long _uniqueId;


    /**
     * constructor
     * @param uniqueId  unique file id
     */
    public MapUniqueId( byte[] uniqueId )
    {
        long u = 0;

        for( int i = 0; i < uniqueId.length; i++ )
        {
            u <<= 8;
            u += uniqueId[i];
        }

        _uniqueId = u;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return _uniqueId.hashCode();
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return _uniqueId.toString();
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object object )
    {
        if( this == object )
        {
            return true;
        }

        if( !( object instanceof MapUniqueId ) )
        {
            return false;
        }

        MapUniqueId other = (MapUniqueId)object;

        return _uniqueId.equals( other._uniqueId );
    }
}
