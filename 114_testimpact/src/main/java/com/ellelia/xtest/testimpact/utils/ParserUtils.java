package com.ellelia.xtest.testimpact.utils;

/**
 * Helpers for reading the test ids of the XML reports.
 */
public final class ParserUtils {

  private static final String DOLLAR = "$";
  private static final String LEFT_PARENTHESIS = "(";

  private ParserUtils() {
  }

  /**
   * @param sProjectPart the project part of a test id (<code>project#class#qualifiedName#method</code>)
   * @return the project id
   */
  public static String getProjectId( String sProjectPart ) {
    // Only trims the text; null stays null.
    return sProjectPart == null ? null : sProjectPart.trim();
  }

  /**
   * Derives the class id of a test: a test id holding "$" without the method name and its
   * separator, otherwise the location reference.
   *
   * @param sLocRef location reference of the test
   * @param sTestId test id
   * @param sTestName test name, e.g. <code>m()</code> or <code>m(params)</code>
   */
  public static String createClassId( String sLocRef, String sTestId, String sTestName ) {
    if( sTestId == null || sTestName == null || !sTestId.contains( DOLLAR ) ) {
      return sLocRef;
    }
    // The extra -1 drops the separator before the method name. For example, "p#a.B$C#m()" (11
    // chars) with "m()" (3) keeps 11-3-1 = 7 chars, giving "p#a.B$C".
    if( sTestId.endsWith( sTestName ) ) {
      return sTestId.substring( 0, sTestId.length() - sTestName.length() - 1 );
    }
    // The id may hold the method name without its parameter list, so "m(int)" is retried as "m".
    int idx = sTestName.indexOf( LEFT_PARENTHESIS );
    if( idx >= 0 ) {
      String sPureTestName = sTestName.substring( 0, idx );
      if( sTestId.endsWith( sPureTestName ) ) {
        return sTestId.substring( 0, sTestId.length() - sPureTestName.length() - 1 );
      }
    }
    return sLocRef;
  }
}
