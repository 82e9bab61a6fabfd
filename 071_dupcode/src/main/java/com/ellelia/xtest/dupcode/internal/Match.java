package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.dupcode.api.IDupCodeToken;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The match class. Contains the set of marks and the size of the matching token sequence
 */
public class Match implements Comparable<Match>
{
  //-------------------------------------------------------------------------
  // Fields

  private final int _tokenCount; //count of matched tokens!
  /**
   * The marks are kept sorted and free of duplicates, so first() is the earliest mark and
   * getMatchCode can rely on a stable order.
   */
  private final SortedSet<IDupCodeToken> _marks = new TreeSet<IDupCodeToken>();
  /**
   * The match code for a match.
   */
  private MatchCode _mc = null;

  /**
   * @param tokenCount
   * @param marks
   */
  public Match( int tokenCount, Collection<IDupCodeToken> marks ){
    _marks.addAll(marks);
    // The check runs after the copy into the set, so duplicate marks count only once.
    if( _marks.size() < 2 ){
      throw new IllegalArgumentException( "At least 2 marks can be considered a match. Now: " + _marks.size() + ", input marks size: " + marks.size() );
    }
    _tokenCount = tokenCount;
  }

  public Match( int tokenCount, IDupCodeToken... marks ){
    this( tokenCount, Arrays.asList( marks ) );
  }

  //-------------------------------------------------------------------------
  // Public methods

  public int getMarkCount(){
    return _marks.size();
  }

  public final int getTokenCount(){
    return _tokenCount;
  }

  public final SortedSet<IDupCodeToken> getMarkSet()
  {
    return _marks;
  }

  /**
   * Get this match's match code.
   * @return this match's match code
   */
  public final synchronized MatchCode getMatchCode(){
    // The code is computed lazily under the lock. At least two marks always exist, so both next()
    // calls succeed.
    if( _mc == null ){
      Iterator<IDupCodeToken> marks = _marks.iterator();
      IDupCodeToken firstMark = marks.next();
      IDupCodeToken secondMark = marks.next();
      _mc = new MatchCode(firstMark, secondMark );
    }
    return _mc;
  }

  @Override
  public final int compareTo( Match other ){
    // Longer matches sort first. For equal lengths, a higher first mark index sorts first.
    if( other.getTokenCount() != this.getTokenCount() ){
      return other.getTokenCount() < this.getTokenCount() ? -1 : 1; // control the length first
    }
    // then control the first mark of the duplicated code block
    int otherIndex1 = other._marks.first().getIndex();
    int thisIndex1 = _marks.first().getIndex();
    // Two matches of the same length that share a first mark compare as equal, although their
    // other marks may differ.
    return otherIndex1 < thisIndex1 ? -1 : otherIndex1 == thisIndex1 ? 0 : 1;
  }

  @Override
  public String toString(){
    StringBuilder sb = new StringBuilder();
    sb.append( "Match:" ); //$NON-NLS-1$
    sb.append( "tokenCount = " ); //$NON-NLS-1$
    sb.append( _tokenCount );
    sb.append( " marks = " ); //$NON-NLS-1$
    sb.append( _marks.size() );
    for( IDupCodeToken token : _marks ){
      int index = token.getIndex();
      sb.append( "[" ); //$NON-NLS-1$
      sb.append( index );
      sb.append( "," ); //$NON-NLS-1$
      // The upper bound shown is exclusive, since it is index plus tokenCount.
      sb.append( index + _tokenCount );
      sb.append( "]" ); //$NON-NLS-1$
    }
    return sb.toString();
  }

  //**********************************************************

  /**
   * Identifies a match by the indexes of its first two marks.
   */
  public static class MatchCode
  {
    private int _first = 0;
    private int _second = 0;

    public MatchCode(  ){
      super();
    }

    public MatchCode( IDupCodeToken m1, IDupCodeToken m2 ){
      this( m1.getIndex(), m2.getIndex() );
    }

    public MatchCode( int firstIndex, int secondIndex ){
      super();
      _first = firstIndex;
      _second = secondIndex;
    }

    @Override
    public int hashCode(){
      // For example, first 3 and second 5 give 3 + 37 * 5 = 188.
      return _first + 37 * _second;
    }

    @Override
    public boolean equals( Object other ){
      if( !(other instanceof MatchCode) ){
        return false;
      }
      MatchCode mc = (MatchCode)other;
      if( mc._first != _first || mc._second != _second ){
        return false;
      }
      return true;
    }

    /**
     * These setters change the fields used by hashCode and equals. Changing a MatchCode that is
     * already a key in a hash collection would make it impossible to find.
     */
    public final void setFirstIndex( int first ){
      _first = first;
    }

    public final void setSecondIndex( int second ){
      _second = second;
    }

    @Override
    public String toString(){
      return "first=" + _first + "--second=" + _second; //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
}
