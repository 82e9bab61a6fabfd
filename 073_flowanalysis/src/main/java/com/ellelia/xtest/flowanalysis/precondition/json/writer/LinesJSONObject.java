/*
 * Holds one stretch of a path: a file name and its line numbers, kept in input order. It writes
 * them back as lines, then fileName. Its ordering puts entries for the entry point file before all
 * others, orders the remaining files by name, and orders entries of the same file by their line
 * lists.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinesJSONObject extends BaseJSONObject implements Comparable< LinesJSONObject >
{

  private final String _sEntryPointFile;
  private final String _fileName;
  private final List< Integer > _lines;

  public LinesJSONObject( JSONObject jsonObject, String sEntryPointFile )
  {
    super( jsonObject );
    _sEntryPointFile = sEntryPointFile;
    _fileName = jsonObject.getString( "fileName" );
    _lines = createLines( jsonObject.getJSONArray( "lines" ) );
  }

  public boolean isPathInEntryPointFile()
  {
    return _fileName.equals( _sEntryPointFile );
  }

  private List< Integer > createLines( JSONArray jsonArray )
  {
    List< Integer > result = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      result.add( jsonArray.getInt( i ) );
    }
    return result;
  }

  @Override
  protected String[] getExpectedKeys()
  {
    return new String[]{ "fileName", "lines"};
  }

  @Override
  protected void writeObject( String indent, Writer writer )
    throws IOException
  {
    writer.write( indent + UPreconditionJSONWriter.createIntArrayInLineField( "lines", _lines ) + ",\n" );
    writer.write( indent + UPreconditionJSONWriter.createStringField( "fileName", _fileName ) );
  }

  /**
   * Compares the two line lists element by element: the first differing line decides, and if one
   * list is a prefix of the other, the shorter one comes first. For example, [3,7] against [3,9]
   * returns -1 at index 1, [3,7] against [3] returns 1 inside the loop, and [3] against [3,7]
   * returns -1 through the length check.
   */
  private int compareLinesOnTheSameFile( List< Integer > other )
  {
    for( int i = 0; i < _lines.size(); i++ ) {
      if( i >= other.size() ) {
        return 1;
      }
      int thisCurrentLine = _lines.get( i );
      int otherCurrentLine = other.get( i );
      if( thisCurrentLine < otherCurrentLine ) {
        return  -1;
      } else if( thisCurrentLine > otherCurrentLine ) {
        return 1;
      }
    }
    if( other.size() > _lines.size() ) {
      return -1;
    } else {
      return 0;
    }
  }

  @Override
  public int compareTo( LinesJSONObject other )
  {
    // When the file names are equal, the result comes straight from the line comparison, so the
    // entry point test below only separates different files.
    if( _fileName.compareTo( other._fileName ) == 0 ) {
      return compareLinesOnTheSameFile( other._lines );
    }
    // entry point file comes first
    if( this.isPathInEntryPointFile() && !other.isPathInEntryPointFile() ) {
      return -1;
    } else if( !this.isPathInEntryPointFile() && other.isPathInEntryPointFile() ) {
      return 1;
    }
    return _fileName.compareTo( other._fileName );
  }
}
