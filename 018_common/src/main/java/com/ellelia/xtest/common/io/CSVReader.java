package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.nls.NLS;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A lightweight CSV reader which returns the fields of the input one by one.
 * It handles quoted fields, doubled quote characters inside quoted fields and,
 * optionally, quoted fields spanning several lines.
 * <P>
 * Fields are tokenized by a small state machine which reads the input
 * line by line.
 */
public class CSVReader {

  /** The current line being parsed. */
  private String _sLine = null;

  /** Reads from a file. */
  private       BufferedReader _bufferedReader = null;
  private final char           _separatorChar;
  private final char           _quoteChar;
  /** Whether to allow multi-line fields. */
  private boolean _bAllowMultiLineFields      = false;
  /** Whether to trim fields before returning them. */
  private boolean _bTrim                      = false;
  /** For diagnostics. */
  private int     _lineCount                  = 0;
  /** Whether all fields have been returned from the line. */
  private boolean _bAllFieldsDone             = true;
  /** Whether file has BOM header and need to be fixed */
  private final boolean _bFixBomHeader;
  /**
   * Appended inside multi-line quoted fields in place of the newline that readLine strips.
   */
  private static String _LINE_SEPARATOR;

  /**
   * Constants for the character categories used in determining token
   * boundaries.
   */
  private static final int EOL        = 0;
  private static final int ORDINARY   = 1;
  private static final int QUOTE      = 2;
  private static final int SEPARATOR  = 3;
  // Any character that satisfies Character.isWhitespace(ch) is WHITESPACE.
  private static final int WHITESPACE = 4;

    /** States in the token state machine. */
  private static final int SEEKING_START     = 0;

  /** States in the token state machine. */
  private static final int IN_PLAIN          = 1;

  /** States in the token state machine. */
  private static final int IN_QUOTED         = 2;

  /** States in the token state machine. */
  private static final int AFTER_END_QUOTE   = 3;

  /** States in the token state machine. */
  private static final int SKIPPING_TAIL     = 4;

  private static final String UTF_8_ENCODING = "UTF-8"; //$NON-NLS-1$

  private static final String UTF8_ENCODING  = "UTF8"; //$NON-NLS-1$

  private static final String UTF8_BOM       = "\uFEFF"; //$NON-NLS-1$

  static {
    String sLineSeparator = System.getProperty( "line.separator" );

    if (sLineSeparator == null) {
      _LINE_SEPARATOR = "\r\n";
    } else {
      _LINE_SEPARATOR = sLineSeparator;
    }
  }

  /**
   * Constructs a CSVReader using a comma for the separator, doublequote
   * for the quotation marker, without multi-line fields and with trimming
   * of field values.
   * @param reader the Reader to read
   */
  public CSVReader( Reader reader ) {
    this( reader, ',', '"', false, true );
  }

  /**
   * Constructs a CSVReader using the specified settings.
   * @param reader  the Reader to read
   * @param separatorChar  the separator character, comma by default
   * @param quoteChar  the quotation marker, doublequote by default
   * @param bAllowMultiLineFields whether to allow multi-line fields
   * @param bTrim if true, field values will be trimmed
   */
  public CSVReader( Reader reader, char separatorChar, char quoteChar,
                    boolean bAllowMultiLineFields, boolean bTrim ) {
    // in general, if the caller didn't give us a BufferedReader, then it's bad for performance
    if (reader instanceof BufferedReader) {
      _bufferedReader = (BufferedReader) reader;
    } else {
      _bufferedReader = new BufferedReader(reader);
    }
    _separatorChar = separatorChar;
    _quoteChar = quoteChar;
    _bAllowMultiLineFields = bAllowMultiLineFields;
    _bTrim = bTrim;

    // when the reader stream use UTF-8 we should try to fix the BOM header under UTF8 character set as Enoding.
    String sEncoding = reader instanceof InputStreamReader ? ((InputStreamReader) reader).getEncoding()
                                                           : Charset.defaultCharset().name();
    if (UTF8_ENCODING.equals(sEncoding) || UTF_8_ENCODING.equals(sEncoding)) {
      _bFixBomHeader = true;
    } else {
      _bFixBomHeader = false;
    }
  }

  /**
   * Returns a list of all the tokens on the current line. After this method
   * returns, the next call to get() returns the first field of the following line.
   */
  public String[] getAllFieldsInLine() throws IOException {
    List<String> list = new ArrayList<String>();

    for (;;) {
      String sField = get();
      if (sField == null) {
        break;
      } else {
        list.add( sField );
      }
    }

    String[] asAllFields = new String[list.size()];
    list.toArray( asAllFields );

    return asAllFields;
  }

  /**
   * Returns the next token (that is, field) in the line, or null when all
   * fields of the current line have been returned. The next call after null
   * starts reading the following line. <p>
   *
   * @throws IOException that describes the error, EOFException at the end of input
   */
  public String get() throws IOException {
    // Current token buffer.
    StringBuffer sbField = new StringBuffer();
    int state = SEEKING_START;
    lines: for (;;) {
      getLineIfNeeded();

      // for each character in the current field.
      for ( int i = 0; i < _sLine.length(); ++i ) {
        char c = _sLine.charAt( i );
        int category = getCategory( c );
        switch( state ) {
        case SEEKING_START:
          // pre-field, looking for the first non-whitespace char
          switch( category ) {
          // _bAllFieldsDone distinguishes a blank line (null) from a trailing empty field after a
          // final separator, e.g. "a," yields "a", "", then null.
          case EOL:
            // No content on entire line.
            if (_bAllFieldsDone) {
              _sLine = null;
              // sField empty - This is first field in line.
              return null;
            } else {
              _bAllFieldsDone = true;
              // Leave iterator at end of line.
              _sLine = _sLine.substring( i );
              return "";
            }

          case ORDINARY:
            // Start of a non-quoted field.
            sbField.append( c );
            state = IN_PLAIN;
            break;

          case QUOTE:
            // Start of a new quoted string.
            state = IN_QUOTED;
            break;

          case SEPARATOR:
            // This handles :: as an empty element.
            _sLine = _sLine.substring(i + 1);
            return "";

          case WHITESPACE:
            // leading pre-field whitespace is skipped over.
            break;

          default:
            break;
          }
          break;

        case IN_PLAIN:
          // field without quotes
          // sb must always be nonempty, because there are no empty fields
          switch( category ) {
          case EOL:
            // At end of option line, return field
            _sLine = _sLine.substring( i );
            _bAllFieldsDone = true;
            // leave iterator at EOL
            return trim( sbField.toString() );

          case ORDINARY:
            // accumulate ORDINARY chars
            sbField.append(c);
            break;

          case WHITESPACE:
            // whitespace is stored as a single space
            sbField.append(' ');
            break;

          case QUOTE:
            // can't start a field in the middle
            throw new IOException(NLS.bind(Messages.MISSING_QUOTE_AT_START_OF_FIELD,Integer.toString(_lineCount)));
          case SEPARATOR:
            _sLine = _sLine.substring(i + 1);
           // Return just-completed field.
            return trim( sbField.toString() );

          default:
            break;
          }
          break;

        case IN_QUOTED:
          // Inside quoted field, everything but another quote is allowed.
          // Quotes may be embedded by doubling the quote character.
          switch( category ) {
          case EOL:
            // Without multi-line support a quote left open at end of line is an error, and
            // _bAllFieldsDone is set first.
            if (_bAllowMultiLineFields) {
              // Multi-line inside quotes: read a new line.
              // Newlines are the one field character that is not trimmed.
              sbField.append(_LINE_SEPARATOR);
              _sLine = null;
              continue lines;
            }
            // At end of option line, return field
            _bAllFieldsDone = true;
            throw new IOException(NLS.bind(Messages.MISSING_QUOTE_AFTER_FIELD,Integer.toString(_lineCount)));

          case ORDINARY:
          case SEPARATOR:
            // accumulate ORDINARY and SEPARATOR chars
            sbField.append(c);
            break;

          case WHITESPACE:
            // whitespace is stored as a single space
            sbField.append(' ');
            break;

          case QUOTE:
            // maybe the end of the field, maybe an embedded quote
            state = AFTER_END_QUOTE;
            break;

          default:
            break;
          }
          break;

        case AFTER_END_QUOTE:
          // End of a quoted string, maybe start of next field.
          switch( category ) {
          case WHITESPACE:
            // swallow whitespace
            // field may be complete. Skip over spaces.
            state = SKIPPING_TAIL;
            break;
          case ORDINARY:
            // text after the closing quote
            throw new IOException(NLS.bind(Messages.MISSING_SEPARATOR_AFTER_FIELD,Integer.toString(_lineCount)));
          case EOL:
            // field is complete. At end of option, return field
            _sLine = _sLine.substring(i);
            _bAllFieldsDone = true;
            // set it to end-of-line
            return trim( sbField.toString() );
          case QUOTE:
            // two quotes means an escaped quote character
            sbField.append( c );
            // back to in-quoted state
            state = IN_QUOTED;
            break;
          case SEPARATOR:
            // Just after the closing quote of a quoted string. Done.
            _sLine = _sLine.substring(i + 1);
            return trim( sbField.toString() );

          default:
            break;
          }
          break;

        case SKIPPING_TAIL:
          // Ignore spaces after quoted string and before next comma.
          switch( category ) {
          case EOL:
            _sLine = _sLine.substring( i );
            _bAllFieldsDone = true;
            return trim( sbField.toString() );
          case ORDINARY:
          case QUOTE:
            // Once a quoted field has closed, only whitespace may come before the separator or end
            // of line.
            throw new IOException(NLS.bind(Messages.MISSING_SEPARATOR_AFTER_FIELD,Integer.toString(_lineCount)));
          case SEPARATOR:
            _sLine = _sLine.substring( i + 1 );
            return trim( sbField.toString() );
          case WHITESPACE:
            // Skip over whitespace
            break;

          default:
            break;
          }
          break;

        default:
          break;
        }
      }
    }
  }

  /**
   * Skips the given number of fields from the current line.
   */
  public void skip( int fields ) throws IOException {
    // Each skipped field calls get(), so skipping past the end of a line consumes the null marker,
    // and skipping further continues on the following line.
    if (fields <= 0) {
      return;
    }

    for ( int i = 0; i < fields; ++i ) {
      get();
    }
  }

  /**
   * Discards the rest of the fields on the current line. Makes the next call to
   * get() return the first field on the next line. If no line has been read yet,
   * the next line is read and discarded.
   */
  public void skipToNextLine() throws IOException {
    // With no current line, a line is read first so that one line is always discarded. This can
    // throw EOFException at end of input.
    if (_sLine == null) {
      getLineIfNeeded();
    }
    // trigger the line-refill logic in get()
    _sLine = null;
  }

  /**
   * Closes the input stream.
   */
  public void close() throws IOException {
    if (_bufferedReader == null) {
      // Already closed
      return;
    }

    _bufferedReader.close();
    _bufferedReader = null;
  }

  // Return the category of the character.
  private int getCategory( char c ) {

    // The separator is checked before anything else, so a separator set to a space or a quote
    // character is always treated as a separator.
    if (c == _separatorChar) {
      return SEPARATOR;
    }

    switch (c) {
    case '\n':
      return EOL;
    case '\r':
    // '\r' is whitespace so the CR before the appended '\n' does not break a CRLF line. (char)
    // 0xFF is treated as whitespace too.
    case (char) 0xFF:  // Enter as char, not int, to avoid cast below.
    case ' ':
      return WHITESPACE;
    default:
      if (c == _quoteChar) {
        return QUOTE;
      }
      // pretty much everything is OK
      if ((char) 0x21 <= c && c <= ((char) 0x7E)) {
        return ORDINARY;
      }
      // Control characters below space are whitespace; '\n' was already caught as EOL.
      if (c <= ' ') {
        return WHITESPACE;
      }
      if (Character.isWhitespace(c)) {
        return WHITESPACE;
      }
      return ORDINARY;
    }
  }

  /**
   * Trims the value only when trimming is enabled.
   */
  private String trim( String sValue ) {
    if (_bTrim) {
      return sValue.trim();
    } else {
      return sValue;
    }
  }

  /**
   * Reads the next line if there is no current line. Throws EOFException
   * when the end of the input is reached.
   */
  private void getLineIfNeeded() throws IOException {
    if (_sLine != null) {
      return;
    }

    if (_bufferedReader == null) {
      throw new IOException("Attempt to use a closed CSVReader."); //$NON-NLS-1$
    }

    // Get the next line.
    _bAllFieldsDone = false;
    _sLine = _bufferedReader.readLine();
    if (_sLine == null) {
      // Ran out of lines.
      throw new EOFException();
    }
    
    // read through any BOM marker if present. 
    if (_lineCount == 0 && _bFixBomHeader && _sLine.startsWith( UTF8_BOM )) {
      _sLine = _sLine.substring( UTF8_BOM.length() );
    }
    // mark the end of the line
    _sLine += '\n';

    ++_lineCount;
  }
}
