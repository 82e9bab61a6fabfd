package com.ellelia.xtest.cpp.util.coverage.statical;

/**
 * Source range data in static maps. Single instance either defines the function borders or the scope
 * of statement, decision or predicate.
 */
public class SourceRange
{
    /**
     * For ranges built by MapReader both ends are non-null and in scope; the end is not checked to
     * come after the begin.
     */
    private SourceLocation _begin = null; // the begin of the range
    private SourceLocation _end = null;   // the end of the range


    /**
     * Constructor
     * @param begin  the range beginning location
     * @param end  the range ending location
     */
    public SourceRange( SourceLocation begin, SourceLocation end )
    {
        _begin = begin;
        _end = end;
    }


    /**
     * Returns the range beginning location
     * @return the range beginning location
     */
    public SourceLocation getBeginLocation()
    {
        return _begin;
    }


    /**
     * Returns the range ending location
     * @return the range ending location
     */
    public SourceLocation getEndLocation()
    {
        return _end;
    }


    /**
     * Compare two source range definitions
     * @param other  the other source range
     * @return comparison value:<BR>
     *    {@link SourceLocation#_COMPARE_UNCOMPARABLE} - different files<BR>
     *    {@link SourceLocation#_COMPARE_EARLIER} if this range is before other one<BR>
     *    {@link SourceLocation#_COMPARE_LATER} if this range is after other one<BR>
     *    {@link SourceLocation#_COMPARE_SAME} if ranges are equal
     */
    public int compare( SourceRange other )
    {
        // The begin locations decide the order; the ends are compared only when the begins are
        // equal, so nested ranges sharing a begin are ordered by their ends.
        int result = getBeginLocation().compare( other.getBeginLocation() );

        if( result == SourceLocation._COMPARE_SAME )
        {
            result = getEndLocation().compare( other.getEndLocation() );
        }

        return result;
    }


    /**
     * Returns string object representation
     * @return string object representation
     */
    @Override
    public String toString()
    {
        return "Range: " + _begin + " - " + _end;
    }
}
