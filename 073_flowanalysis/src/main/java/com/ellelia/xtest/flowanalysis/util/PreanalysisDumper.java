package com.ellelia.xtest.flowanalysis.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Writes the data computed by the pre-analysis (call graph, globals, terminators...) to a text file
 * for debugging; maps and collections are sorted so dumps of two runs can be compared.
 */
public class PreanalysisDumper {

  private final PrintWriter _writer;

  /**
   * @param sFileLocation file the dump is written to
   */
  public PreanalysisDumper( String sFileLocation ) throws IOException {
    // UTF-8 is named so the dump does not depend on the platform charset. The writer does not
    // flush on its own.
    _writer = new PrintWriter( new OutputStreamWriter( new FileOutputStream( sFileLocation ), StandardCharsets.UTF_8 ) );
  }

  public void startDumpingAnalyser( String sAnalyserName ) {
    _writer.println( "==== " + sAnalyserName + " ====" ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public void endDumpingAnalyser() {
    // The flush after each analyser keeps the finished sections in the file if a later step fails.
    _writer.println();
    _writer.flush();
  }

  /**
   * Writes the entries of the map sorted by the text of their keys.
   */
  public void sortAndDumpMap( Map<?, ?> map, String sName ) {
    // A null map is shown with 0 entries and no lines.
    _writer.println( "-- " + sName + " (" + (map != null ? map.size() : 0) + ')' ); //$NON-NLS-1$ //$NON-NLS-2$
    if( map == null ) {
      return;
    }
    List<String> lines = new ArrayList<String>();
    for( Map.Entry<?, ?> entry : map.entrySet() ) {
      // Keys and values are written with their toString.
      lines.add( entry.getKey() + " -> " + toSortedString( entry.getValue() ) ); //$NON-NLS-1$
    }
    // The text is sorted, not the keys, so keys need not be comparable. The order is by
    // characters, for example "10" before "9".
    java.util.Collections.sort( lines );
    for( String sLine : lines ) {
      _writer.println( sLine );
    }
  }

  /**
   * Writes the elements of the collection sorted by their text.
   */
  public void sortAndDumpCollection( Collection<?> collection, String sName ) {
    _writer.println( "-- " + sName + " (" + (collection != null ? collection.size() : 0) + ')' ); //$NON-NLS-1$ //$NON-NLS-2$
    if( collection == null ) {
      return;
    }
    List<String> lines = new ArrayList<String>();
    for( Object element : collection ) {
      lines.add( String.valueOf( element ) );
    }
    java.util.Collections.sort( lines );
    for( String sLine : lines ) {
      _writer.println( sLine );
    }
  }

  /**
   * This closes the file and should be called last.
   */
  public void finishDumping() {
    _writer.close();
  }

  /**
   * Only one level is sorted. Collections nested inside the elements keep their own order.
   */
  private static String toSortedString( Object value ) {
    if( value instanceof Collection ) {
      List<String> elements = new ArrayList<String>();
      for( Object element : (Collection<?>)value ) {
        elements.add( String.valueOf( element ) );
      }
      java.util.Collections.sort( elements );
      return elements.toString();
    }
    return String.valueOf( value );
  }
}
