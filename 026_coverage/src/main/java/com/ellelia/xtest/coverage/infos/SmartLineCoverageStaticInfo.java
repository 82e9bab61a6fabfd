/*
 * Describes which source lines of one testable input can be covered, keeping them as a list of
 * line numbers. Each line becomes both a string id and a LineCoverableElement, so callers can list
 * every element or look one up by its id. The list passed in is stored by reference, not copied,
 * so addLine also grows the caller's list and later queries see the added lines.
 */
package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmartLineCoverageStaticInfo extends AbstractStaticCoverageInfo {

  public SmartLineCoverageStaticInfo( ITestableInput testableInput, CoverableItem coverableItem, List< Integer > lines ) {
    super( testableInput, coverableItem, "LC" );
    _lines = lines; 
  }

  public SmartLineCoverageStaticInfo( ITestableInput testableInput, CoverableItem coverableItem, List< Integer > lines, boolean bShouldDisplay ) {
    super( testableInput, coverableItem, "LC", bShouldDisplay );
    _lines = lines; 
  }

  @Override
  public List< String > getCoverableElementIds() {
    List< String > result = new ArrayList< String >( _lines.size()  );
    for( Integer line : _lines ) {
      result.add( getIntegerAsString( line ) );
    }
    return result;
  }

  @Override
  public int getElementCount() {
    return _lines.size();
  }

  @Override
  public List< ICoverableElement > getCoverableElements( String sId ) {
    int idAsInt = 0;
    try{
      idAsInt = Integer.parseInt( sId );
    }catch( NumberFormatException e ){
      return Collections.emptyList();
    }
    
    for( int line : _lines ){
      if( line == idAsInt ){
        List< ICoverableElement > result = new ArrayList< ICoverableElement >( 1 );
        result.add( new LineCoverableElement( line ) );
        return result;
      }
    }
    return Collections.emptyList();
  }

  @Override
  public List< ICoverableElement > getCoverableElements() {
    List< ICoverableElement > result = new ArrayList< ICoverableElement >( _lines.size() );
    for( int line : _lines ) {
      result.add( new LineCoverableElement( line ) );
    }
    return result;
  }

  public List< Integer > getLines() {
    return _lines;
  }

  @Override
  public String getAttribute( String sName ) {
    if( "coverage.static.lines".equals( sName ) ) {
      // Joins the lines with single spaces, so [3, 7] becomes "3 7"; any other name goes to the
      // parent.
      return StringUtil.joinObjects( _lines, " " );
    } else {
      return super.getAttribute( sName );
    }
  }
    
  public void addLine( int line ){
    // Keeps line numbers unique, so adding 7 twice leaves one entry.
    if( !_lines.contains( line ) ){
      _lines.add( line );
    }
  }
  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // The flag skips the separator before the first line, so [3, 7] prints as "3, 7".
    boolean bAppendComma = false;
    for( Integer line : _lines ) {
      if( bAppendComma ) {
        sb.append( ", " );
      } else {
        bAppendComma = true;
      }
      sb.append( line );
    }
    return sb.toString();
  }
  
  private String getIntegerAsString( Integer value ){
    return IntegerAsStringCache.getIntegerAsString( value );
  }

  private final List< Integer > _lines;

}
