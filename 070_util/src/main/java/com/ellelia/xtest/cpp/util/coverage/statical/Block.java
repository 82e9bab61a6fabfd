/*
 * Describes one block of a function: its id, its entry count, an array of transitions whose length
 * is its exit count, and a bit mask of six flags that the six is* methods each test one bit of.
 * Function.hasConflicts compares blocks by range and by their entry and exit counts.
 */
package com.ellelia.xtest.cpp.util.coverage.statical;

import com.ellelia.xtest.cpp.util.string.IStringConstants;

import java.io.IOException;
import java.io.Writer;

public class Block extends Element
{
  private final int _id;
  private final int _flags;
  private final int _entriesNo;
  private final int[] _transitions;
  /**
   * These flags use bits 0 to 5. With flags = 3 (binary 11), isTrivial and isInsideTry return true
   * and the other four return false.
   */
  private static final int BLOCK_FLAGS_TRIVIAL = 1 << 0;
  private static final int BLOCK_FLAGS_INSIDE_TRY = 1 << 1;
  private static final int BLOCK_FLAGS_BEGIN_CATCH = 1 << 2;
  private static final int BLOCK_FLAGS_GENERAL_TRY = 1 << 3;
  private static final int BLOCK_FLAGS_IMPLICIT_BLOCK = 1 << 4;
  private static final int BLOCK_FLAGS_PROLOG_BLOCK = 1 << 5;

  public Block( int id, SourceRange startRange, int flags, int entriesNo, int[] transitions )
  {
    super( startRange );
    _id = id;
    _flags = flags;
    _entriesNo = entriesNo;
    _transitions = transitions;
  }

  public int getId()
  {
    return _id;
  }

  public int getEntriesNo()
  {
    return _entriesNo;
  }

  public int getExitsNo()
  {
    // The exit count is the length of the transitions array, so a block built with an empty array
    // has zero exits.
    return _transitions.length;
  }

  public int[] getTransitions()
  {
    return _transitions;
  }

  public boolean isTrivial()
  {
    return ( _flags & BLOCK_FLAGS_TRIVIAL ) != 0;
  }

  public boolean isInsideTry()
  {
    return ( _flags & BLOCK_FLAGS_INSIDE_TRY ) != 0;
  }

  public boolean isBeginCatch()
  {
    return ( _flags & BLOCK_FLAGS_BEGIN_CATCH ) != 0;
  }

  public boolean isGeneralTry()
  {
    return ( _flags & BLOCK_FLAGS_GENERAL_TRY ) != 0;
  }

  public boolean isImplicitBlock()
  {
    return ( _flags & BLOCK_FLAGS_IMPLICIT_BLOCK ) != 0;
  }

  public boolean isPrologBlock()
  {
    return ( _flags & BLOCK_FLAGS_PROLOG_BLOCK ) != 0;
  }

  /** {@inheritDoc} */
  @Override
  protected void debugDump0( Writer wr, int indentLevel ) throws IOException
  {
    writeIndent( wr, indentLevel );
    // This prints after the range line that Element.debugDump writes. For example, two entries and
    // transitions 3 and 5 print entriesNo=2, transitions={ 3 5 }. The id and flags are not shown.
    wr.write( "entriesNo=" + _entriesNo + ", transitions={ " );
    for( int i = 0; i < _transitions.length; i++ ) {
      wr.write( _transitions[i] + " " );
    }
    wr.write( "}" + IStringConstants.LINE_SEPARATOR );
  }
}
