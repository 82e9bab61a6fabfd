/*
 * Formats gathered tick counts as text for a progress monitor, optionally prefixed with a fixed
 * label.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.progress.IProgressCountFormatter;
import com.ellelia.xtest.common.nls.NLS;

import java.text.NumberFormat;

/**
 * Displays the number of items gathered, together with the total when one is known.
 */
public class NumbersCountFormatter implements IProgressCountFormatter {

  public NumbersCountFormatter() {
    super();
    _sLabel = null;
  }

  public NumbersCountFormatter( String sLabel ) {
    _sLabel = sLabel;
  }
  
  public String format( long lGatheredTicks, long lTotalTicks ) {
    String result = null;
    // With a positive total, both numbers go through the localized pattern. With a zero or
    // negative total, only the gathered count is printed as a grouped integer in the default
    // locale; 12345 gives "12,345" in an English locale.
    boolean bHasTotals = lTotalTicks > 0;
    if( bHasTotals ) {
      result =  NLS.getFormatted( Messages.NUMBER_FORMAT_PATTERN, lGatheredTicks, lTotalTicks );
    } else {
      NumberFormat numberFormatter = NumberFormat.getIntegerInstance();
      result =  numberFormatter.format( lGatheredTicks );  
    }

    // The label is prepended with no separator added.
    if( _sLabel != null ) {
      result = _sLabel + result;
    }
    return result;
  }

  private final String _sLabel;
  
}
