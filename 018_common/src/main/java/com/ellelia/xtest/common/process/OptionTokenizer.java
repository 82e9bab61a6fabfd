package com.ellelia.xtest.common.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Splits a string of options into separate options.
 *
 */
public final class OptionTokenizer implements Enumeration {

  /**
   * Holds all tokens after a reset; iterating only moves _index, so restart() can replay the same
   * tokens.
   */
  private String[] _asTokenized = null;
  private int _index = 0;
  private boolean _bPerformQuotesAndEscapeFiltering = true;

  //
  // PUBLIC INTERFACE
  //

  /**
   * Constructor
   *
   * @param sOptions the string of options.
   */
  public OptionTokenizer( String sOptions ) {
    this( sOptions, false );
  }

  /**
   * Constructor
   *
   * @param sOptions the string of options.
   * @param bProcessAsBash Indicates how quotes and escape char '\' should be processed
   *                        - if <code>true</code> should be processed as in BASH execution;
   *                        - if <code>false</code> means suppress/ignore quotes/escape characters processing (this is default).
   */
  public OptionTokenizer( String sOptions, boolean bProcessAsBash ) {
    // Quote and escape removal happens only when true; otherwise quotes and backslashes stay in
    // the tokens and still group words.
    _bPerformQuotesAndEscapeFiltering = bProcessAsBash;
    reset( sOptions );
  }

  /**
   * Resets the tokenizer with a new set of options.
   *
   * @param sOptions the string of options.
   */
  public void reset( String sOptions ) {
    List<String> list = this.parse( sOptions );
    _asTokenized = list.toArray(new String[list.size()]);
    _index = 0;
  }

  /** @return Returns true iff this enumeration contains more elements. */
  public boolean hasMoreElements( ) { return this.hasNextOption(); }

  /**
   * @return Returns true if there exist more options remaining in the string.
   */
  public boolean hasNextOption( ) {
    // Even an empty or null input leaves a zero-length array here, never null.
    if (this.getAvailCount() > 0) { return true; }
    return false;
  }
   
  /**
   * @return Returns the next element of this enumeration.
   * @throws NoSuchElementException if there are no more elements.
   */
  public Object nextElement( ) { return this.nextOption(); }

  /**
   * @return Returns the next option from the enumeration.
   * @throws NoSuchElementException if there are no more options.
   */
  public String nextOption( ) throws NoSuchElementException {
    if (this.hasNextOption()) {
      String sOption = _asTokenized[_index];
      _index++;

      return sOption;
    }
    throw new NoSuchElementException(this.getClass().getName()+".nO(): "+
                                      "no more elements");
  }

  /** Restart the option enumeration. */
  public void restart( ) { _index = 0; }

  /**
   * @return Returns the number of options available from the current option
   * to the end of the option set.
   */
  public int getAvailCount( ) { return _asTokenized.length - _index; }

  //
  // PRIVATE INTERFACE
  //

  /*
   * Option groups (open/close pair):
   *   - "a"
   *   - 'b'
   *
   * Escape chars:
   *   - \x
   */
  private List<String> parse( String asOptions ) {
    // Null or empty input gives no options.
    if (asOptions == null || asOptions.length() <= 0) {
      return Collections.emptyList();
    }

    StringBuffer sbWorkingBuffer = new StringBuffer( 128 ); // preallocated buffer
    List<String> list = new ArrayList<String>();

    boolean bInsideGroup = false;
    boolean bInsideNonFilteringGroup = false;
    boolean bIsEscaped = false;
    int optionsLength = asOptions.length();
    for (int i=0; i < optionsLength; i++) {
      char ch = asOptions.charAt( i );
      if (isEscapeChar( ch )) {
        // Inside single quotes a backslash counts as a plain character, and a second backslash
        // after one is kept literally.
        if (!bIsEscaped && !bInsideNonFilteringGroup) {
          bIsEscaped = true;
          if (!_bPerformQuotesAndEscapeFiltering) {
            sbWorkingBuffer.append( ch );
          }
          continue;
        }
      } else if (Character.isWhitespace( ch )) { // is separator?
        // An escaped or quoted whitespace character stays in the token, so "a\ b" gives one
        // option.
        if (!bIsEscaped && !bInsideGroup && !bInsideNonFilteringGroup) { // not escaped and not inside group?
          // Add option constructed so far and finish processing.
          if (sbWorkingBuffer.length() > 0) {
            appendOptionToList( sbWorkingBuffer, list );
          }

          continue;
        }
      } else if (isGroupChar( ch )) { // is group?
        if (!bIsEscaped) { // not escaped?
          // A double quote inside single quotes still toggles this flag, which later stops the
          // single quote that closes the group from being recognised.
          bInsideGroup = !bInsideGroup; // toggle group
          if (bInsideNonFilteringGroup || !_bPerformQuotesAndEscapeFiltering) {
            // in case of non filtering group - always add
            // in case of filtering - add only when inside outer non filtering group
          } else {
            continue;
          }
        }
      } else if (isDisableEscapeFilteringGroupChar( ch )) {
        // Single quotes inside double quotes are ordinary characters.
        if (!bIsEscaped && !bInsideGroup) { // not escaped and not inside normal group?
          bInsideNonFilteringGroup = !bInsideNonFilteringGroup; // toggle group
          if (_bPerformQuotesAndEscapeFiltering) {
            continue;
          }
        }
      }
      bIsEscaped = false;
      sbWorkingBuffer.append( ch );
    }

    // Adds the last token; an unclosed quote simply runs to the end of the input.
    if (sbWorkingBuffer.length() > 0) {
      appendOptionToList( sbWorkingBuffer, list );
    }

    return list;
  }

  /**
   * Add option constructed so far from <code>sbWorkingBuffer</code> as new element in <code>optionsList</code>
   */
  private static void appendOptionToList( StringBuffer sbWorkingBuffer, List<String> optionsList ) {
    // Trimming removes edge whitespace kept by quoting, so "\" a \"" yields "a".
    optionsList.add( sbWorkingBuffer.toString().trim() );
    sbWorkingBuffer.setLength( 0 ); // clear working buffer
  }

  // support separation using normal double quotes
  private static boolean isGroupChar( int ch ) {
    if (ch == '\"') { return true; }
    return false;
  }

  // support not to process escape sequences using quotes
  private static boolean isDisableEscapeFilteringGroupChar( int ch ) {
    if (ch == '\'') { return true; }
    return false;
  }

  private static boolean isEscapeChar( int ch ) {
    if (ch == '\\') { return true; }
    return false;
  }
}
