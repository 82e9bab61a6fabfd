package com.ellelia.xtest.cpp.util.coverage.statical;

import java.io.File;

/**
 * Source location structure.
 */
public class SourceLocation
{
    private int _line = -1;   // source line number
    private int _column = -1; // source column number

    private File _file = null; // source file


    // Compare constants:

    /** different files */
    public static final int _COMPARE_UNCOMPARABLE = -1;

    /** same location */
    public static final int _COMPARE_SAME = 0;

    /** this location is earlier in code */
    public static final int _COMPARE_EARLIER = 1;

    /** this location is later in code */
    public static final int _COMPARE_LATER = 2;


    /**
     * Constructor
     * @param file source file
     * @param line line number
     * @param column column number
     */
    public SourceLocation( File file, int line, int column )
    {
        _file = file;
        _line = line;
        _column = column;
    }


    /**
     * Returns line number
     * @return line number
     */
    public int getLine()
    {
        return _line;
    }


    /**
     * Returns column number
     * @return column number
     */
    public int getColumn()
    {
        return _column;
    }


    /**
     * Returns File
     * @return File
     */
    public File getFile()
    {
        return _file;
    }


    //methods

    /**
     * Set line and column numbers
     * @param line  line number
     * @param column  column number
     */
    public void setData( int line, int column )
    {
        _line = line;
        _column = column;
    }


    /**
     * Compare this location with specified one
     * @param other  the other location
     * @return comparison value: <BR>
     *     {@link #_COMPARE_UNCOMPARABLE}, <BR>
     *     {@link #_COMPARE_SAME},         <BR>
     *     {@link #_COMPARE_EARLIER}       <BR>
     *  or {@link #_COMPARE_LATER}         <BR>
     */
    public int compare( SourceLocation other )
    {
        // The file is compared first; locations in different files have no order. A null _file
        // here throws.
        if( !_file.equals( other._file ) )
        {
            return _COMPARE_UNCOMPARABLE;
        }

        if( _line < other._line )
        {
            return _COMPARE_EARLIER;
        }

        if( _line > other._line )
        {
            return _COMPARE_LATER;
        }

        // On the same line the column decides.
        if( _column < other._column )
        {
            return _COMPARE_EARLIER;
        }

        if( _column > other._column )
        {
            return _COMPARE_LATER;
        }

        return _COMPARE_SAME;
    }


    /**
     * Returns string representation of the position in source file
     * @return string representation of the position in source file
     */
    @Override
    public String toString() {

        return "{file=" + _file + ':' + _line + '/' + _column + '}';
    }
}
