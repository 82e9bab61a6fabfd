/*
 * Turns a coverage calculator's covered-element products into element/status pairs for one
 * coverage type, and exposes a display name for those elements. getCoverage asks the calculator
 * for the covered elements, then maps each product's degree to a status through
 * convertDegreeToStatus. Subclasses can override that method and read the protected fields.
 */
package com.ellelia.xtest.coverage.internal.markers;

import com.ellelia.xtest.coverage.api.ICoverageMarker;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.internal.calculators.ElementCoverageProduct;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultCoverageMessageProvider implements ICoverageMessageProvider {

  protected String _sCvgTypeId = null;
  protected String _sCoverableElementsName = null;
  private ICoverageCalculator _coverageCalculator = null;

  public DefaultCoverageMessageProvider( ICoverageCalculator coverageCalculator, String sCvgTypeId,
      String sCoverableElementsName ) {
    _coverageCalculator = coverageCalculator;
    _sCvgTypeId = sCvgTypeId;
    _sCoverableElementsName = sCoverableElementsName;
  }

  /**
   * The default ignores the degree: 0 and 100 both map to Covered, so finer statuses need an
   * override.
   */
  protected ICoverageMarker.CoverageStatus convertDegreeToStatus( int degree ) {
    return ICoverageMarker.CoverageStatus.Covered;
  }

  @Override
  public List<CoverableElementStatus> getCoverage( IStaticCoverageInfo staticCoverageInfo,
      IDynamicCoverageInfo dynamicCoverageInfo, List<TestCaseIdentifier> testCaseIds ) {
    // With no calculator, or a null answer from it, the result is null rather than an empty list.
    if( _coverageCalculator == null ) {
      return null;
    }
    Collection<ElementCoverageProduct> coveredElements = _coverageCalculator.getCoveredElements( staticCoverageInfo,
        dynamicCoverageInfo, testCaseIds );
    if( coveredElements == null ) {
      return null;
    }
    // One status per product, in the calculator's iteration order.
    List<CoverableElementStatus> result = new ArrayList<CoverableElementStatus>();
    for( ElementCoverageProduct coveredElement : coveredElements ) {
      ICoverableElement element = coveredElement.getElement();
      int quality = coveredElement.getDegree();
      result.add( new CoverableElementStatus( element, convertDegreeToStatus( quality ) ) );
    }
    return result;
  }

  @Override
  public String getCoverableElementsName() {
    return _sCoverableElementsName;
  }

}
