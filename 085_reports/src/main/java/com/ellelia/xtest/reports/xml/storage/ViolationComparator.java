package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;

import java.util.Comparator;

//----------------------------------------------------------------------------------------
public class ViolationComparator implements Comparator<IViolation>
{
  @Override
  public int compare( IViolation violation1, IViolation violation2 )
  {
    int result = 0;

    // Location strings decide order first; a null string sorts before a non-null one, and if both
    // are null comparison falls through to line numbers.
    String externalForm1 = ResultLocationUtil.getExternalLocationString(violation1);
    String externalForm2 = ResultLocationUtil.getExternalLocationString(violation2);
    if( externalForm1 != null && externalForm2 != null) {
      result = externalForm1.compareTo(externalForm2);
      if( result != 0 ) {
        return result;
      }
    } else if( externalForm1 != null || externalForm2 != null ) {
      return externalForm1 == null ? -1 : 1;
    }
    // When location attributes cannot be obtained, the line number counts as 0 and so sorts before
    // any positive line.
    ILocationAttributes locationAttributes1 = ResultLocationUtil.adoptToLocationAttributes(violation1);
    ILocationAttributes locationAttributes2 = ResultLocationUtil.adoptToLocationAttributes(violation2);

    int lineNum1 = locationAttributes1 == null ? 0 : locationAttributes1.getLineNumber();
    int lineNum2 = locationAttributes2 == null ? 0 : locationAttributes2.getLineNumber();
    // Comparing boxed values gives plain numeric order without the overflow risk of subtracting
    // the two line numbers.
    result = UInteger.get( lineNum1 ).compareTo( UInteger.get( lineNum2 ) );
    if( result != 0 ) { return result; }

    String sMessage1 = violation1.getMessage();
    String sMessage2 = violation2.getMessage();
    // A null message sorts before a non-null one, and two null messages compare equal; each null
    // first operand logs a warning.
    if( sMessage1 == null ) {
      Logger.getLogger().warn( "Null violation message: " + violation1 );
      return sMessage2 != null ? -1 : 0;
    }
    if( sMessage2 == null ) {
      Logger.getLogger().warn( "Null violation message: " + violation2 );
      return 1;
    }

    // Messages compare in String natural order, which is case-sensitive and based on character
    // codes.
    return sMessage1.compareTo( sMessage2 );
    }
}
//----------------------------------------------------------------------------------------
