package com.ellelia.xtest.common.text;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-line indentation data, indexed directly by 1-based line number, so index 0 is never used.
 */
public class IndentationMap 
{
  //indentation offset per line, null where none was set
  private final ArrayList<Integer> _indentations;
  //additional required indentation per line
  private final int[] _additional;
  private final int[] _optional;
  private final int _spacesPerTab;

  /**
   * The two arrays are sized to lines, so the largest valid index there is lines - 1. A file with
   * N lines needs lines = N + 1.
   */
  public IndentationMap( int lines, int spacesPerTab )
  {
    _indentations = new ArrayList<>( lines ); //empty initially
    _additional = new int[ lines ]; //0 initially
    _optional = new int[ lines ]; //0 initially
    _spacesPerTab = spacesPerTab;
  }

  /**
   * @param line line where the indentation must occur. Lines start with 1 (not 0), as in the text module.
   * @param difference the difference to add to the indentation table
   */
  public void indent( int line, int difference )
  {
    Integer indent = null;
    if( line >= _indentations.size() ) {
      _indentations.ensureCapacity( line + 1 );
      while( line + 1 > _indentations.size() ) {
        _indentations.add( null );
      }
    } else {
      indent = _indentations.get( line );
    }

    indent = (indent == null) ? difference : (indent.intValue() + difference);
    _indentations.set( line, indent );
  }

  /**
   * @param line line where the indentation must occur. Lines start with 1 (not 0), as in the text module.
   */
  public void indentOptional( int line, int difference ) 
  {
    // Overwrites any earlier value instead of adding to it, unlike indent().
    _optional[line] = difference;
  }

  /**
   * @param line line where the indentation must occur. Lines start with 1 (not 0), as in the text module.
   */
  public void indentAdditional( int line, int difference ) 
  {
    _additional[line] = difference;
  }

  /**
   * @param line line whos absolute indentation is requested
   * @return the indentation that was set previously, or 0. Note that lines start at index 1 (not 0).
   */
  public int getIndentationOffset( int line ) {
    if( line < _indentations.size() ) {
      Integer indent = _indentations.get( line );
      if( indent != null ) {
         return indent;
      }
    }
    return 0;
  }

  /**
   * @param line line whos optional indentation is requested
   * @return an optional indantation that was set previously. Note that lines start with 1 (not 0).
   */
  public int getOptionalIndentationOffset( int line ) {
    return _optional[ line ]; //initialized to 0 per default
  }

  /**
   * @param line line whos additional indentation is requested
   * @return an additional indentation that was set previously. Note that lines start with 1 (not 0).
   */
  public int getAdditionalIndentationOffset( int line ) {
    return _additional[ line ]; //initialized to 0 per default
  }

  /**
   * @return the number of lines
   */
  public int getNumberOfLines(){
    // Counts only up to the highest line given to indent(), plus the unused index 0.
    return _indentations.size();
  }

  /**
   * Determines is given indentation is within limits of either required indentation or optional indentation.
   * Line number index starts at 1, not 0, as in text module.
   * @param actualIndentation the current indentation string from the file, e.g. "   \t  " 
   * @param indentations an initial indentation map for any indentation effect that is localized to a line, e.g. for
   * a line consisting of only one '{'. 
   * @param line the line to check, with first line starting with index 1.
   * @return true if actualIndentation satisfies the rules.
   */
  public boolean isValidIndentation( String actualIndentation, final int[] indentations, int line ) 
  {
    // Units are indent levels multiplied by spaces per tab. For example, (2 + 1) * 4 = 12 expected
    // characters, and a tab counts as spacesPerTab characters of actualIndentation.
    int expectedNumberOfSpaces = ( indentations[ line ] + _additional[ line ] ) * _spacesPerTab;
    int tabs = actualIndentation.length() - actualIndentation.replace( "\t", "" ).length();
    int delta = actualIndentation.length() + tabs * ( _spacesPerTab - 1 ) - expectedNumberOfSpaces;

    return delta == 0 ||                                   //correct indentation
           delta == _optional[ line ] * _spacesPerTab; //use of OPTIONAL indentation
  }

  /**
   * Dumps this indentation map to the logger 
   * @param logger
   */
  public void logIndentationMap( ParasoftLogger logger )
  {
    logger.debug( "_indentations: " + getListAsString( _indentations ) );
    logger.debug( "_additional: " + UArrays.toStringWithIndices( _additional ) );
    logger.debug( "_optional: " + UArrays.toStringWithIndices( _optional ) );
  }
  
  /**
   * Useful for testing method and debugging. Converts a list into a String with elements separated by commas.  
   */
  private static String getListAsString( List<Integer> indentations )
  {
    StringBuffer buf = new StringBuffer();
    int size = indentations.size();
    Object currElement;
    
    for( int i = 0; i < size; i++ )
    {
      // Index i is printed as i + 1, so the printed numbers are offset by one from the line keys
      // used by indent().
      buf.append( i + 1 ); //add line number: note we start counting from 1 (not 0), as in the comment mapping
      buf.append( ": " );  //but the element for that line is in element i of the array
      currElement = indentations.get( i );
      if( currElement == null ) {
        buf.append( "null" );
      } else {
        buf.append( currElement );
      }
      buf.append( ", " );
    }
    
    return buf.toString();
  }  
}
