/*
 * Turns comma-separated chart strings into arrays of Integer values. It checks that the number of
 * values fits the number of series names, and also the number of x labels in the two-dimensional
 * form, and throws ChartException on any mismatch or non-integer token.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.text.UString;

import java.util.StringTokenizer;

class ChartDataUtil {

  private static final String[] _NO_TOKENS = new String[0];
  private static final String _DATA_DELIMITER = ","; //$NON-NLS-1$//;

  /**
   * Splits the string of values to the array of single values
   * The values are delimited with DATA_DELIMITER
   * @param sValues string that contains the list of values separated with DATA_DELIMITER
   * @return array of single values
   */
  static String[] split( String sValues ) {
    // Empty input yields the shared zero-length array, so callers see zero series rather than an
    // error.
    if (UString.isEmpty(sValues) || UString.isEmpty(_DATA_DELIMITER)) {
      return _NO_TOKENS;
    }
    // StringTokenizer drops empty fields and does not trim: "1,,2" gives two tokens, and the " 2"
    // in "1, 2" keeps its space and later fails parseInt.
    StringTokenizer st = new StringTokenizer(sValues, _DATA_DELIMITER);
    String[] saValues = new String[st.countTokens()];
    int numTokens = 0;
    while (st.hasMoreTokens()) {
      saValues[numTokens] = st.nextToken();
      numTokens++;
    }
    return saValues;
  }

  static Number[] convert2Numbers( String sData, String sSeriesNames ) throws ChartException {
    // Only the count of names matters; e.g. names "a,b" with data "5,7" give [5, 7], while data
    // "5" throws.
    int series = split(sSeriesNames).length;
    String[] asData = split(sData);
    if (series != asData.length) throw new ChartException("Invalid chart data."); //$NON-NLS-1$
    Number[] aData = new Number[series];
    try {
      for (int i = 0; i < series; i++) {
        aData[i] = Integer.parseInt(asData[i]);
      }
    } catch (NumberFormatException e) {
      throw new ChartException("Invalid chart data. Integer numbers expected."); //$NON-NLS-1$
    }
    return aData;
  }

  static Number[][] convert2Numbers( String sValuesX, String sValuesY, String sSeries ) throws ChartException {
    int series = split(sSeries).length;
    int xs = split(sValuesX).length;
    String[] asValuesY = split(sValuesY);
    // Y values are laid out series by series: series "s1,s2", x "a,b,c" and y "1,2,3,4,5,6" give
    // [[1,2,3],[4,5,6]]; x values are counted, never parsed.
    if (series * xs != asValuesY.length) throw new ChartException("Invalid chart data."); //$NON-NLS-1$
    Number[][] aResultValues = new Number[series][xs];
    try {
      for (int is = 0; is < series; is++) {
        for (int ix = 0; ix < xs; ix++) {
          aResultValues[is][ix] = Integer.parseInt(asValuesY[is * xs + ix]);
        }
      }
    } catch (NumberFormatException e) {
      throw new ChartException("Invalid chart data. Integer numbers expected."); //$NON-NLS-1$
    }
    return aResultValues;
  }

  private ChartDataUtil() {};
}
