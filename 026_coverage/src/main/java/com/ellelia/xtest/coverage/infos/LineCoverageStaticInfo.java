/*
 * Holds a list of line numbers for one coverable item under type id "LC" and presents each line as
 * a coverable element whose id is the line number's decimal string. Ids are built through
 * IntegerAsStringCache, and getCoverableElements(String) parses such an id back to find the
 * matching line. The list passed to the constructor is stored directly, so addLine grows the
 * caller's list and getLines hands out the same live list.
 */
package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the static coverage info for line coverage.
 *
 */
public class LineCoverageStaticInfo extends AbstractStaticCoverageInfo {

  /**
   * The constructor's list itself, not a copy; addLine appends to it, so it must be mutable if
   * lines will be added.
   */
  private final List<Integer> _lines;

  public LineCoverageStaticInfo( ITestableInput testableInput, CoverableItem coverableItem, List<Integer> lines ) {
    super( testableInput, coverableItem, "LC" );
    _lines = lines;
  }

  public LineCoverageStaticInfo( ITestableInput testableInput, CoverableItem coverableItem,
                                 List<Integer> lines, boolean bShouldDisplay ) {
    super( testableInput, coverableItem, "LC", bShouldDisplay );
    _lines = lines;
  }

  @Override
  public List<String> getCoverableElementIds() {
    // One id per stored line, in list order: lines [3, 7] give ids "3" and "7".
    List<String> result = new ArrayList<String>( _lines.size() );
    for( Integer line : _lines ) {
      result.add( getIntegerAsString( line )  );
    }
    return result;
  }

  @Override
  public int getElementCount() {
    return _lines.size();
  }

  @Override
  public List<ICoverableElement> getCoverableElements( String sId ) {
    try {
      // A non-numeric id lands in the catch, and a numeric id with no matching line falls out of
      // the loop; both return the empty list. Otherwise a one-element list holding a fresh element
      // for the first matching line is returned.
      int id = Integer.parseInt( sId );
      for( int line : _lines ) {
        if( line == id ) {
          List<ICoverableElement> result = new ArrayList<ICoverableElement>( 1 );
          result.add( new LineCoverableElement( line ) );
          return result;
        }
      }
    }
    catch( NumberFormatException e ) {
      // ignore
    }
    return Collections.emptyList();
  }

  @Override
  public List<ICoverableElement> getCoverableElements() {
    // A new element object is created for every line on each call, so repeated calls return
    // distinct instances.
    List<ICoverableElement> result = new ArrayList<ICoverableElement>( _lines.size() );
    for( int line : _lines ) {
      result.add( new LineCoverableElement( line ) );
    }
    return result;
  }

  /**
   * Gets the coverable lines.
   *
   * @return The coverable lines list.
   */
  public List<Integer> getLines() {
    return _lines;
  }

  @Override
  public String getAttribute( String sName ) {
    // The stored lines are joined with a single space; any other attribute name is answered by the
    // superclass.
    if( "coverage.static.lines".equals( sName ) ) {
      return StringUtil.joinObjects( _lines, " " );
    }
    else {
      return super.getAttribute( sName );
    }
  }

  /**
   * Adds a line to the line list.
   *
   * @param line Line number
   */
  public void addLine( int line ) {
    // The linear contains check keeps the list free of duplicates; adding an existing line does
    // nothing.
    if( !_lines.contains( line ) ) {
      _lines.add( Integer.valueOf( line ) );
    }
  }

  @Override
  public String toString() {
    // A separator goes before every line but the first: [3, 7] gives "3, 7", and an empty list
    // gives "".
    StringBuffer sb = new StringBuffer();
    boolean bAppendComma = false;
    for( Integer line : _lines ) {
      if( bAppendComma ) {
        sb.append( ", " );
      }
      else {
        bAppendComma = true;
      }
      sb.append( line );
    }
    return sb.toString();
  }

  private String getIntegerAsString( Integer i ) {
    return IntegerAsStringCache.getIntegerAsString( i );
  }
}
