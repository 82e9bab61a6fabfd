package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.text.UString;

import java.util.StringTokenizer;

/**
 * This class contains some utility methods to deal with chart fields data.<br>
 * <b>NOTE: The data is separated with _DATA_DELIMITER characters.</b>
 */
class ChartDataUtil
{
  /**
   * Splits input chart string data to token array. The data is divided with _DATA_DELIMITER. 
   * @param sValues - the string to bre splitted
   * @return String array containing the parts of the input string.
   */
  static String[] split( String sValues )
  {
    // A null or empty input gives the shared empty array, so callers can read its length without a
    // null check.
    if( UString.isEmpty( sValues ) || UString.isEmpty( _DATA_DELIMITER ) ) {
      return _NO_TOKENS;
    }
    else {
      // StringTokenizer skips empty fields, so "1,,2" gives two tokens, not three, and a leading
      // or trailing comma adds none.
      StringTokenizer st = new StringTokenizer( sValues, _DATA_DELIMITER );
      // The tokenizer counts tokens before they are read, so the array is sized exactly and no
      // resizing is needed.
      String[] saValues = new String[ st.countTokens() ];
      int iTokensCount = 0;
      while( st.hasMoreTokens() ) {
        saValues[iTokensCount] = st.nextToken();
        iTokensCount++;
      }
      return saValues;
    }
  }
  
  /**
   * Converts input string to Integer else throws an ChartException. 
   * @param sData - string  value to be converted
   * @param sSeriesNames - string value to show how many from string all values to be converted.
   * @return An Integer array
   * @throws ChartException if the convertion to integer is unsuccessful.
   */
  static Number[] convert2Numbers( String sData, String sSeriesNames )
    throws ChartException
  {
    // The number of series names, not their content, fixes how many values are expected; "a,b"
    // with "3,4" gives [3, 4].
    int series = split( sSeriesNames ).length;
    String[] asData = split( sData );
    // A count mismatch is rejected before any parsing, so a short or long value list never yields
    // a partly filled array.
    if( series != asData.length ) {
      throw new ChartException( "Invalid chart data." );
    }
    else {
      Number[] aData = new Number[ series ];
      try {
        for( int i = 0; i < series; i++ ) {
          // Values must be plain decimal integers; whitespace around a value such as " 4" makes
          // parseInt fail.
          aData[i] = Integer.parseInt( asData[i] );
        }
        return aData;
      }
      catch( NumberFormatException nfe ) {
        // Any single bad value fails the whole call; no partial result is returned.
        throw new ChartException( "Invalid chart data. Integer numbers expected." );
      }
    }
  }
  
  /**
   * Converts two-dimension String form to two-dimension Integer array.
   * @param sValuesX - string indicating how many arrays of values sValuesY have and how many elements each one has
   * @param sValuesY - string of values to be converted to integer
   * @param sSeries - string indicating how many series are to be shown.
   * @return an Integer matrix.
   * @throws ChartException if the convertion to Integer is unsuccessful
   */
  static Number[][] convert2Numbers( String sValuesX, String sValuesY, String sSeries )
    throws ChartException
  {
    int series = split( sSeries ).length;
    int xs = split( sValuesX ).length;
    String[] asValuesY = split( sValuesY );
    // The Y values must form a full series-by-x grid: 2 series and 3 x values need exactly 6 Y
    // values.
    if( series * xs != asValuesY.length ) {
      throw new ChartException( "Invalid chart data." );
    }
    else {
      Number[][] aResultValues = new Number[ series ][ xs ];
      try {
        for( int is = 0; is < series; is++ ) {
          for( int ix = 0; ix < xs; ix++ ) {
            // Y values are laid out series by series: with 3 x values, series 1 and x 2 read index
            // 1*3+2 = 5.
            aResultValues[is][ix] = Integer.parseInt( asValuesY[is * xs + ix] );
          }
        }
        return aResultValues;
      }
      catch( NumberFormatException nfe ) {
        throw new ChartException( "Invalid chart data. Integer numbers expected." );
      }
    }
  }

  /**
   * This empty array is shared by every caller that gets no tokens, so it must never be filled in.
   */
  private static final String[] _NO_TOKENS = new String[0];
  private static final String _DATA_DELIMITER = ",";
  
  private ChartDataUtil() {}
}
