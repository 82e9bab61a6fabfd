/*
 * Models one execution path of a result: the variables it uses, the files and lines it passes
 * through, its status, an optional exception type, and its conditions. The constructor parses
 * everything up front and sorts the variables and line groups, so writing is a fixed-order dump of
 * that parsed state. A global preference, read during parsing, decides the shape of each
 * condition. Paths are ordered by their line group in the entry point file, then by a hash of
 * their condition texts.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PathJSONObject extends BaseJSONObject implements Comparable< PathJSONObject >
{

  private final boolean _bCompletedData;
  private final boolean _bExistExceptionType;
  private final String _pathStatus;
  private final String _thrownExceptionType;
  private final String _sEntryPointFile;
  private final List< String > _variableUsed;
  private final List< IBaseCondition > _conditions;
  private final List< LinesJSONObject > _pathLines;
  /**
   * Lists the keys this class writes itself; exceptionType joins the list only when the input has
   * it.
   */
  private List< String > _expectedKeys = new ArrayList<>();

  public PathJSONObject( JSONObject jsonObject, String sEntryPointFile )
  {
    super( jsonObject );
    // Read first because this flag decides the exception value, whether the key is listed as
    // consumed, and whether writeObject emits it.
    _bExistExceptionType = jsonObject.has( "exceptionType" );
    _sEntryPointFile = sEntryPointFile;
    _bCompletedData = jsonObject.getBoolean( "completedData" );
    _pathStatus = jsonObject.getString( "pathStatus" );
    _variableUsed = createVariableUsed( jsonObject.getJSONArray( "variablesUsed" ) );
    _conditions = createConditions( jsonObject.getJSONArray( "conditions" ) );
    _pathLines = createPathLines( jsonObject.getJSONArray( "path" ) );
    // An absent exception type becomes an empty string, but writeObject tests the flag, not this
    // value, so it is never written.
    _thrownExceptionType = _bExistExceptionType ? jsonObject.getString( "exceptionType" ) : "";
    _expectedKeys.add( "completedData" );
    _expectedKeys.add( "pathStatus" );
    _expectedKeys.add( "variablesUsed" );
    _expectedKeys.add( "conditions" );
    _expectedKeys.add( "path" );
    if( _bExistExceptionType ) {
      _expectedKeys.add( "exceptionType" );
    }
  }

  private List< String > createVariableUsed( JSONArray jsonArray )
  {
    List< String > result = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      result.add( jsonArray.getString( i ) );
    }
    Collections.sort( result );
    return result;
  }

  private List< IBaseCondition > createConditions( JSONArray jsonArray )
  {
    List< IBaseCondition > result = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      // The preference is checked once per element. When it is on, each element must be an object
      // with condition, fileName and line; otherwise each must be a plain string, and
      // getJSONObject or getString throws on a mismatch.
      if( FAGlobalProperties.INSTANCE.shouldUtaOutputConditionLocations() ) {
        result.add( new ConditionJSONObject( jsonArray.getJSONObject( i ) ) );
      } else {
        result.add( new StringJSON( jsonArray.getString( i ) ) );
      }
    }
    return result;
  }

  private List< LinesJSONObject > createPathLines( JSONArray jsonArray )
  {
    List< LinesJSONObject > result = new ArrayList<>();
    for( int i = 0; i < jsonArray.length(); i++ ) {
      result.add( new LinesJSONObject( jsonArray.getJSONObject( i ), _sEntryPointFile ) );
    }
    // After this sort, groups in the entry point file come first, so getLinesFromEntryPointFile
    // returns the one with the lowest line list.
    Collections.sort( result );
    return result;
  }

  @Override
  protected String[] getExpectedKeys()
  {
    return _expectedKeys.toArray( new String[ _expectedKeys.size() ] );
  }

  @Override
  protected void writeObject( String indent, Writer writer )
    throws IOException
  {
    final String nextIndent = indent + "    ";

    writer.write( indent + UPreconditionJSONWriter.createStringArrayInLineField( "variablesUsed", _variableUsed )  + ",\n" );

    writer.write( indent );
    UPreconditionJSONWriter.writeArrayInNewLineField( "path", _pathLines, nextIndent, writer );
    writer.write( ",\n" );

    writer.write( indent + UPreconditionJSONWriter.createBooleanField( "completedData", _bCompletedData ) + ",\n" );
    writer.write( indent + UPreconditionJSONWriter.createStringField( "pathStatus", _pathStatus ) + ",\n" );
    if( _bExistExceptionType ) {
      writer.write( indent + UPreconditionJSONWriter.createStringField( "exceptionType", _thrownExceptionType ) + ",\n" );
    }
    // Conditions are written last with no trailing comma, because the leftover keys from the base
    // class bring their own leading comma.
    writeCondition( indent, writer );
  }

  private void writeCondition( String indent, Writer writer )
    throws IOException
  {
    // The empty case goes through the helper; otherwise the bracket code below would print an
    // opening bracket and a closing bracket with a blank line between them.
    if( _conditions.size() == 0 ) {
      writeEmptyConditionList( indent, writer );
      return;
    }
    final String nextIndent = indent + "    ";
    writer.write( indent + "\"" + "conditions" + "\": [\n" );
    for( int i = 0; i < _conditions.size(); i++ ) {
      _conditions.get( i ).writeCondition( nextIndent, writer );
      // Commas go only between elements, so the last condition is followed directly by the newline
      // and the closing bracket.
      if( i < _conditions.size() - 1 ) {
        writer.write( ",\n" );
      }
    }
    writer.write( "\n" + indent + "]" );
  }

  private void writeEmptyConditionList( String indent, Writer writer )
    throws IOException
  {
    writer.write( indent + UPreconditionJSONWriter.createEmptyList( "conditions" ) );
  }

  private LinesJSONObject getLinesFromEntryPointFile()
  {
    for( LinesJSONObject linesJSONObject : _pathLines ) {
      if( linesJSONObject.isPathInEntryPointFile() ) {
        return linesJSONObject;
      }
    }
    return null;
  }

  /**
   * Hashes the condition texts in list order, so the same texts in another order usually give a
   * different value, and two different lists can collide and compare as equal.
   */
  private int getConditionsHashCode()
  {
    String[] conditionValues = new String[ _conditions.size() ];
    for( int i = 0 ; i < _conditions.size() ; i++ ) {
      conditionValues[ i ] = _conditions.get( i ).getConditionValue();
    }
    return Arrays.hashCode( conditionValues );
  }

  @Override
  public int compareTo( PathJSONObject o )
  {
    LinesJSONObject thisLinesFromEntryPoint = getLinesFromEntryPointFile();
    LinesJSONObject otherLinesFromEntryPoint = o.getLinesFromEntryPointFile();
    // If either path has no group in the entry point file, the two compare as equal, and
    // Collections.sort, being stable, keeps them in input order.
    if( thisLinesFromEntryPoint != null && otherLinesFromEntryPoint != null ) {
      int linesCompareResults = thisLinesFromEntryPoint.compareTo( otherLinesFromEntryPoint );
      if( linesCompareResults != 0 ) {
        return linesCompareResults;
      }

      int thisConditionsHashCode = getConditionsHashCode();
      int otherConditionsHashCode = o.getConditionsHashCode();

      if( thisConditionsHashCode < otherConditionsHashCode ) {
        return -1;
      } else if( thisConditionsHashCode > otherConditionsHashCode ) {
        return 1;
      }


      return 0;
    }
    return 0;
  }
}
