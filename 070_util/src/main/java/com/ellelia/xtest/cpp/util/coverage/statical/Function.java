/*
 * Collects a function's coverage elements in six maps keyed by integer id, together with its
 * source range and path count. Every method that takes an id passes it through
 * CoverageUtil.getIntegerFromPool, so equal ids share one Integer key object. When the same
 * function is read twice, merge first asks hasConflicts whether the two definitions disagree. Only
 * if they agree does it fill each map that is empty here from the other one. debugDump0 walks the
 * maps through debugDumpElementsMap.
 */
package com.ellelia.xtest.cpp.util.coverage.statical;

import com.ellelia.xtest.cpp.util.string.IStringConstants;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class Function extends Element
{
  private final int _pathsNo;
  /**
   * Typed as Element rather than a subclass, so any element kind can stand for a statement.
   * areEquals compares these only by key and range.
   */
  private final Map<Integer, Element> _statements = new HashMap<>();
  private final Map<Integer, Block> _blocks = new HashMap<>();
  private final Map<Integer, Decision> _decisions = new HashMap<>();
  private final Map<Integer, Branch> _branches = new HashMap<>();
  private final Map<Integer, Condition> _conditions = new HashMap<>();
  private final Map<Integer, Call> _calls = new HashMap<>();

  public Function( SourceRange startRange, int paths )
  {
    super( startRange );
    _pathsNo = paths;
  }

  /**
   * Each getter returns the map held by this function itself. Entries a caller puts into it become
   * part of this function and of later merge and hasConflicts checks.
   */
  public Map<Integer, Element> getStatements()
  {
    return _statements;
  }

  public Map<Integer, Block> getBlocks()
  {
    return _blocks;
  }

  public Map<Integer, Decision> getDecisions()
  {
    return _decisions;
  }

  public Map<Integer, Branch> getBranches()
  {
    return _branches;
  }

  public Map<Integer, Condition> getConditions()
  {
    return _conditions;
  }

  public Map<Integer, Call> getCalls()
  {
    return _calls;
  }

  public int getPathsNo()
  {
    return _pathsNo;
  }

  /**
   * Follows Map.put: returns the element previously stored under the same id, or null when the id
   * is new. A duplicate id replaces the old element.
   */
  public Element addStatement( int ID, Element element )
  {
    return _statements.put( CoverageUtil.getIntegerFromPool( ID ), element );
  }

  public Block addBlock( int ID, Block element )
  {
    return _blocks.put( CoverageUtil.getIntegerFromPool( ID ), element );
  }

  public Decision addDecision( int ID, Decision element )
  {
    return _decisions.put( CoverageUtil.getIntegerFromPool( ID ), element );
  }

  public Decision getDecision( int ID )
  {
    return _decisions.get( CoverageUtil.getIntegerFromPool( ID ) );
  }

  public Element addCondition( int uniqueId, Condition condition )
  {
    return _conditions.put( CoverageUtil.getIntegerFromPool( uniqueId ), condition );
  }

  public Condition getCondition( int uniqueId )
  {
    return _conditions.get( CoverageUtil.getIntegerFromPool( uniqueId ) );
  }

  public Branch addBranch( int ID, Branch branch )
  {
    return _branches.put( CoverageUtil.getIntegerFromPool( ID ), branch );
  }

  public Branch getBranch( int ID )
  {
    return _branches.get( CoverageUtil.getIntegerFromPool( ID ) );
  }

  public Element addCall( int ID, Call call )
  {
    return _calls.put( CoverageUtil.getIntegerFromPool( ID ), call );
  }

  /**
   * Merges information of another definition of the same function into this one.<br/>
   * Statements, blocks, decisions, branches and conditions which are empty here are taken from the other function.
   * If the information is contradictory, nothing is merged.
   * 
   * @param function
   *          other function used to merge function element information.
   * 
   * @return <code>true</code> if the function was merged, <code>false</code> otherwise when function information is
   *         contradictory.
   */
  public boolean merge( Function function )
  {
    // Conflicts are checked before anything is copied, so a rejected merge leaves every map
    // unchanged.
    if( hasConflicts( function ) ) {
      return false;
    }
    else {
      // Only a map that is empty here and non-empty there is filled. For example, no blocks here
      // and three there copies all three block references. When both sides have entries, this
      // function's own entries are kept. merge does not touch the calls map.
      if( _statements.isEmpty() && !function.getStatements().isEmpty() ) {
        _statements.putAll( function.getStatements() );
      }
      if( _blocks.isEmpty() && !function.getBlocks().isEmpty() ) {
        _blocks.putAll( function.getBlocks() );
      }
      if( _decisions.isEmpty() && !function.getDecisions().isEmpty() ) {
        _decisions.putAll( function.getDecisions() );
      }
      if( _branches.isEmpty() && !function.getBranches().isEmpty() ) {
        _branches.putAll( function.getBranches() );
      }
      if( _conditions.isEmpty() && !function.getConditions().isEmpty() ) {
        _conditions.putAll( function.getConditions() );
      }
    }
    // Also returns true when nothing was copied, for example when every map here already had
    // entries or the other function was empty.
    return true;
  }

  public boolean hasConflicts( Function function )
  {
    // Each kind is compared only when both sides have entries, so an empty side never causes a
    // conflict. Branches, conditions and calls are not compared here.
    if( !_statements.isEmpty() && !function.getStatements().isEmpty() ) {
      if( !areEquals( _statements, function.getStatements() ) ) {
        return true;
      }
    }
    if( !_blocks.isEmpty() && !function.getBlocks().isEmpty() ) {
      // Equal sizes, plus every key here being found there, mean both block maps have the same key
      // set.
      if( _blocks.size() != function.getBlocks().size() ) {
        return true;
      }
      final Iterator<Entry<Integer, Block>> iter = _blocks.entrySet().iterator();
      while( iter.hasNext() ) {
        final Entry<Integer, Block> next = iter.next();
        final Block block1 = next.getValue();
        final Block block2 = function.getBlocks().get( next.getKey() );

        if( block2 == null ) {
          return true;
        }

        // A range compare result other than 0 counts as a different position. Flags and transition
        // values are not compared, only the entry and exit counts below.
        if( block1.getRange().compare( block2.getRange() ) != 0 ) {
          return true;
        }

        if( block1.getEntriesNo() != block2.getEntriesNo() || block1.getExitsNo() != block2.getExitsNo() ) {
          return true;
        }
      }
    }
    if( !_decisions.isEmpty() && !function.getDecisions().isEmpty() ) {
      if( _decisions.size() != function.getDecisions().size() ) {
        return true;
      }
      final Iterator<Entry<Integer, Decision>> iter = _decisions.entrySet().iterator();
      while( iter.hasNext() ) {
        final Entry<Integer, Decision> next = iter.next();
        final Decision decision1 = next.getValue();
        final Decision decision2 = function.getDecisions().get( next.getKey() );

        if( decision2 == null ) {
          return true;
        }

        if( decision1.getRange().compare( decision2.getRange() ) != 0 ) {
          return true;
        }

        // A condition count of 0 on either side is accepted. For example, 3 against 0 passes,
        // while 3 against 2 is a conflict.
        if( decision1.getConditionsNo() != decision2.getConditionsNo()
          && decision1.getConditionsNo() != 0
          && decision2.getConditionsNo() != 0 ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true when both maps hold the same ids and each pair of elements compares to 0 by
   * range. Element type and other fields are ignored, and two empty maps count as equal.
   */
  public static <T extends Element> boolean areEquals( Map<Integer, T> elements1, Map<Integer, T> elements2 )
  {
    if( elements1.size() != elements2.size() ) {
      return false;
    }
    else {
      Iterator<Entry<Integer, T>> iter = elements1.entrySet().iterator();
      while( iter.hasNext() ) {
        Entry<Integer, T> next = iter.next();
        T e2 = elements2.get( next.getKey() );

        if( e2 == null ) {
          return false;
        }

        if( e2.getRange().compare( next.getValue().getRange() ) != 0 ) {
          return false;
        }
      }
      return true;
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void debugDump0( Writer wr, int indentLevel ) throws IOException
  {
    writeIndent( wr, indentLevel );
    // Branches are not dumped, since Branch does not extend Element. Section headers use
    // indentLevel, and their entries are indented one level deeper.
    wr.write( "Paths: " + _pathsNo + IStringConstants.LINE_SEPARATOR );
    int indentLevel1 = indentLevel + 1;
    writeIndent( wr, indentLevel );
    wr.write( "Statements:" + IStringConstants.LINE_SEPARATOR );
    debugDumpElementsMap( _statements, wr, indentLevel1 );
    writeIndent( wr, indentLevel );
    wr.write( "Blocks:" + IStringConstants.LINE_SEPARATOR );
    debugDumpElementsMap( _blocks, wr, indentLevel1 );
    writeIndent( wr, indentLevel );
    wr.write( "Decisions:" + IStringConstants.LINE_SEPARATOR );
    debugDumpElementsMap( _decisions, wr, indentLevel1 );
    writeIndent( wr, indentLevel );
    wr.write( "Conditions:" + IStringConstants.LINE_SEPARATOR );
    debugDumpElementsMap( _conditions, wr, indentLevel1 );
    writeIndent( wr, indentLevel );
    wr.write( "Calls:" + IStringConstants.LINE_SEPARATOR );
    debugDumpElementsMap( _calls, wr, indentLevel1 );
  }

  /**
   * For each entry, writes its id and then the element's own debugDump at the same indent. That
   * prints the range first and then the subclass fields.
   */
  public static void debugDumpElementsMap( Map<Integer, ? extends Element> map, Writer wr, int indentLevel )
    throws IOException
  {
    for( Entry<Integer, ? extends Element> entry : map.entrySet() ) {
      writeIndent( wr, indentLevel );
      wr.write( "ID=" + entry.getKey() + IStringConstants.LINE_SEPARATOR );
      entry.getValue().debugDump( wr, indentLevel );
    }
  }
}
