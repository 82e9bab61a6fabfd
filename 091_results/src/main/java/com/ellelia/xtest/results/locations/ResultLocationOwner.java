/*
 * Adapts an attributed result to the location-owner interface. Testable input is resolved by
 * ResultLocationUtil. The source range is chosen here by the result's runtime type: violations and
 * metrics results go through their result location, and machine-learning results supply a range
 * directly. Any other result type yields a null range. Attributes pass through to the result
 * unchanged.
 */
package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.api.IAttributedEntity;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IMLearningResult;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;

/**
 * Wrapper for result location.
 */
final class ResultLocationOwner implements ILocationOwner {

  ResultLocationOwner( IAttributedResult result ) {
    _result = result;
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getProcessedEntity()
   */
  public IAttributedEntity getProcessedEntity() {
    return _result;
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getTestableInput()
   */
  public ITestableInput getTestableInput() {
    // Input lookup goes to ResultLocationUtil rather than through the type checks used for the
    // source range below.
    return ResultLocationUtil.getTestableInput( _result );
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getSourceRange()
   */
  public ISourceRange getSourceRange() {
    // The checks run in order, so a result that is both a violation and a metrics result takes the
    // violation branch.
    IResultLocation loc = null;
    if( _result instanceof IViolation ) {
      IViolation viol = (IViolation)_result;
      loc = viol.getResultLocation();
    }
    else if( _result instanceof IMetricsResult ) {
      IMetricsResult metrRes = (IMetricsResult)_result;
      loc = metrRes.getResultLocation();
    }
    else if( _result instanceof IMLearningResult ) {
      IMLearningResult mlRes = (IMLearningResult)_result;
      // Returns at once because this type has no result location to go through.
      return mlRes.getSourceRange();
    }
    // A null location, or a result of another type, leaves loc null, so the method returns null.
    if( loc != null ) {
      return loc.getSourceRange();
    }
    return null;
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getAttribute(java.lang.String)
   */
  public String getAttribute( String sKey ) {
    return _result.getAttribute( sKey );
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#addAttribute(java.lang.String, java.lang.String)
   */
  public void addAttribute( String sKey, String sValue ) {
    _result.addAttribute( sKey, sValue );
  }

  private final IAttributedResult _result;

}
