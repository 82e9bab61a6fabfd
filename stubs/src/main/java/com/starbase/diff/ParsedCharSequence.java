/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.diff;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** A text split into lines. */
public class ParsedCharSequence {

  final List<String> _lines = new ArrayList<String>();

  public ParsedCharSequence( Reader reader ) throws IOException {
    BufferedReader in = reader instanceof BufferedReader ? (BufferedReader)reader : new BufferedReader( reader );
    String sLine;
    while( (sLine = in.readLine()) != null ) {
      _lines.add( sLine );
    }
  }

  public ParsedCharSequence( File file ) throws IOException {
    this( new FileReader( file ) );
  }
}
