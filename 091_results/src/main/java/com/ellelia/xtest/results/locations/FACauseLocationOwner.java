package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IResultLocation;

/**
 * Implementation of an {@link IAttributedLocationOwner} wrapper for location
 * with some extra attributes stored in <code>IFlowAnalysisViolation</code>
 * with "cause_" prefix.
 * 
 * 
 * @see IFlowAnalysisViolation
 */
public final class FACauseLocationOwner implements IAttributedLocationOwner {

  /** Flow analysis violation that may store some extra location data. */
  private final IFlowAnalysisViolation _viol;

  /**
   * Creates new place owner for corrupted place of
   * specified violation.
   */
  public FACauseLocationOwner(IFlowAnalysisViolation viol) {
    // Must not be null; every method dereferences it.
    _viol = viol;
  }
  
  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getSourceRange()
   */
  @Override
  public ISourceRange getSourceRange() {
    // Read on each call, not cached; no cause location gives null.
    IResultLocation location = _viol.getCauseLocation();
    return location == null ? null : location.getSourceRange();
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getTestableInput()
   */
  @Override
  public ITestableInput getTestableInput() {
    // Null when the violation has no cause location.
    IResultLocation loc = _viol.getCauseLocation();
    return loc == null ? null : loc.getTestableInput();
  }
  
  /*
   * @see com.ellelia.xtest.results.locations.IAttributedLocationOwner#getAttribute(java.lang.String)
   */
  @Override
  public String getAttribute(String sName) {
    // Keys are stored on the violation with a "cause_" prefix, so "line" becomes "cause_line" and
    // is kept apart from the violation's unprefixed keys; a null name yields "cause_null".
    return _viol.getAttribute(new StringBuilder("cause_").append(sName).toString());
  }

  /*
   * @see com.ellelia.xtest.results.locations.IAttributedLocationOwner#addAttribute(java.lang.String, java.lang.String)
   */
  @Override
  public void addAttribute(String sName, String sValue) {
    // Uses the same prefix as getAttribute, so a value added under a name reads back under that
    // name.
    _viol.addAttribute(new StringBuilder("cause_").append(sName).toString(), sValue);
  }

}
