/*
 * Orders violations by location string, then by line number, then by message, returning at the
 * first field that differs, so violations in the same location sort together by line and then by
 * text.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;

import java.util.Comparator;

/**
 * Compares two {@link IViolation}s.
 */
public class ViolationComparator implements Comparator<IViolation> {

  @Override
  public int compare(IViolation violation1, IViolation violation2) {

    // 1 - compare location strings
    int result = 0;

    String externalForm1 = ResultLocationUtil.getExternalLocationString(violation1);
    String externalForm2 = ResultLocationUtil.getExternalLocationString(violation2);
    // A null string sorts before a non-null one; only when both are null does ordering fall
    // through to line numbers.
    if (externalForm1 != null && externalForm2 != null) {
      result = externalForm1.compareTo(externalForm2);
      if (result != 0)
        return result;
    } else if (externalForm1 != null || externalForm2 != null) {
      return externalForm1 == null ? -1 : 1;
    }

    // 2 - compare line numbers
    

    ILocationAttributes locationAttributes1 = ResultLocationUtil.getLocationAttributes(violation1);
    ILocationAttributes locationAttributes2 = ResultLocationUtil.getLocationAttributes(violation2);

    int lineNum1 = locationAttributes1 == null ? 0 : locationAttributes1.getLineNumber();
    int lineNum2 = locationAttributes2 == null ? 0 : locationAttributes2.getLineNumber();  

    result = UInteger.get( lineNum1 ).compareTo( UInteger.get( lineNum2 ) );
    if (result != 0)
      return result;

    // 3 - compare messages
    String sMessage1 = violation1.getMessage();
    String sMessage2 = violation2.getMessage();    

    // A null message sorts first and is logged as a warning; two null messages compare equal, so
    // such violations tie when all earlier fields match too.
    if( sMessage1 == null ) { 
      Logger.getLogger().warn("Null violation message: " + violation1);
      return sMessage2 != null ? -1 : 0; 
    } else if( sMessage2 == null ) { 
      Logger.getLogger().warn("Null violation message: " + violation2);
      return 1; 
    }
    
    return sMessage1.compareTo( sMessage2 );
  }
}
