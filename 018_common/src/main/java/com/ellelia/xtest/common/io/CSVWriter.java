package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.IStringConstants;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes rows of values separated by a separator character. When a quote
 * character is given, each value is quoted and quote characters inside
 * the value are doubled.
 */
public class CSVWriter {

  /** Character used to separate the fields. */
  private final char _separatorChar;

  /** Character used to quote the fields. */
  private final char _quoteChar;

  /** The writer the rows are written to, null once closed. */
  private BufferedWriter _bufferedWriter = null;

  /**
   * Creates a new CSVWriter around the given writer.
   * All fields will be quoted, using the given quote character,
   * unless it is '\0'.
   * @param w the Writer to wrap
   * @param separatorChar the separator character
   * @param quoteChar the quotation marker
   */
  public CSVWriter( Writer w, char separatorChar, char quoteChar ) {
    _separatorChar = separatorChar;
    _quoteChar = quoteChar;
    if (w instanceof BufferedWriter) {
      _bufferedWriter = (BufferedWriter) w;
    } else {
      _bufferedWriter = new BufferedWriter(w);
    }
  }

  /**
   * Write a header row.
   * @param asColumnNames names of all columns in the following data rows
   */
  public void writeHeaderRow( String[] asColumnNames ) throws IOException {
    if (_bufferedWriter == null) {
      throw new IOException("CSVWriter is closed.");
    }

    // '\0' as the quote turns quoting off, so values are written raw and no separators or newlines
    // inside them are escaped.
    String sQuote = _quoteChar == '\0' ? null : String.valueOf(_quoteChar);
    for ( int i = 0; i < asColumnNames.length; ++i ) {
      if (sQuote != null) {  
        _bufferedWriter.write(sQuote.concat(handleQuoteChars(asColumnNames[ i ], sQuote)).concat(sQuote));
      }
      else {
        _bufferedWriter.write(asColumnNames[ i ]);
      }
      // The separator goes only between values, so an empty array writes just the line separator.
      if (i != asColumnNames.length - 1) {
        _bufferedWriter.write( _separatorChar);
      }
    }
    
    // The row terminator is IStringConstants.LINE_SEPARATOR, not a fixed CRLF.
    _bufferedWriter.write(IStringConstants.LINE_SEPARATOR);
  }

  /**
   * Write a row of strings.
   * @param asRowValues values of all columns for this row
   */
  public void writeDataRow( String[] asRowValues ) throws IOException {
    if (_bufferedWriter == null) {
      throw new IOException("CSVWriter is closed.");
    }
    String sQuote = _quoteChar == '\0' ? null : String.valueOf(_quoteChar);
    for ( int i = 0; i < asRowValues.length; ++i ) {
      if (sQuote != null) { 
        // A null value throws NullPointerException on both the quoted and unquoted paths.
        _bufferedWriter.write(sQuote.concat(handleQuoteChars(asRowValues[ i ], sQuote)).concat(sQuote));
      }
      else {
        _bufferedWriter.write(asRowValues[ i ]);
      }

      if (i != asRowValues.length - 1) {
        _bufferedWriter.write(_separatorChar);
      }
    }
    
    _bufferedWriter.write(IStringConstants.LINE_SEPARATOR);
  }

  /**
   * Flushes the used writer.
   */
  public void flush() throws IOException {
    if (_bufferedWriter == null) {
      throw new IOException("CSVWriter is closed.");
    }

    // Rows stay buffered until flush or close, so output is visible only after one of them.
    _bufferedWriter.flush();
  }

  /**
   * Closes the writer. Does nothing if the writer is already closed.
   */
  public void close() throws IOException {
    if (_bufferedWriter == null) {
      // Already closed
      return;
    }

    _bufferedWriter.close();
    _bufferedWriter = null;
  }

  //Provides simple support for handling the quote char inside the values
  private static String handleQuoteChars(String sToHandle, String sQuote) {
    //quotes longer than one char are not handled
    if( sQuote.length() != 1 ){
      Logger.getLogger().warn( "Quote longer than one char, cannot handle quote char in column / value name" ); //$NON-NLS-1$
      return sToHandle;
    }
    //don't do anything if there is no quote in string provided
    if( sToHandle.indexOf( sQuote ) == -1 ){
      return sToHandle;
    }
    try {
      char[] acToHandle = sToHandle.toCharArray();
      // Each quote character is doubled, e.g. a"b becomes a""b and is then wrapped as "a""b" by
      // the caller.
      char cQuote = sQuote.toCharArray()[0]; 
      StringBuffer result = new StringBuffer();
      for( char cCurrent : acToHandle ){
        if( cCurrent != cQuote ){
          result.append( cCurrent );
        } else {
          result.append( cCurrent ).append( cCurrent );
        }
      }
      return result.toString();
    } catch( Exception exc ) {
      Logger.getLogger().warn( "Cannot handle quote char", exc ); //$NON-NLS-1$
    }
    return sToHandle;
  }
}
