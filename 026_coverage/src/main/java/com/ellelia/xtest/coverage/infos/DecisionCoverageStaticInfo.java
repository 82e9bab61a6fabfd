/*
 * Describes decision coverage statically: both constructors hand the input, item and elements to
 * StaticCoverageInfo under the fixed label "DC".
 */
package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.CoverableItem;

import java.util.Collection;

public class DecisionCoverageStaticInfo extends StaticCoverageInfo {

  /**
   * Leaves the display setting to the superclass's four-argument constructor.
   */
  public DecisionCoverageStaticInfo( ITestableInput input,
                                     CoverableItem coverableItem,
                                     Collection<CoverableElement> elements ) {
    super( input, coverableItem, elements, "DC" );
  }

  public DecisionCoverageStaticInfo( ITestableInput input,
                                     CoverableItem coverableItem,
                                     boolean bShouldDisplay,
                                     Collection<CoverableElement> elements ) {
    // The superclass takes the display flag last, after the "DC" label, unlike this constructor's
    // parameter order.
    super( input, coverableItem, elements, "DC", bShouldDisplay );
  }

}
