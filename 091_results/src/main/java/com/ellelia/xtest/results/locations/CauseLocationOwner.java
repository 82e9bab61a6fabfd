/*
 * Presents the cause location of a flow-analysis violation through the location-owner interface.
 * Source range and testable input come from the violation's cause location, and both are null when
 * there is none. Attributes are read from and written to the violation itself under a "cause_"
 * prefix, so they stay apart from its unprefixed attributes.
 */
package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.api.IAttributedEntity;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IResultLocation;

/**
 * Wrapper for cause location of flow analysis violation.
 */
public final class CauseLocationOwner implements ILocationOwner {

  public CauseLocationOwner( IFlowAnalysisViolation viol ) {
    _viol = viol;
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getProcessedEntity()
   */
  public IAttributedEntity getProcessedEntity() {
    // Returns the violation itself, not its cause location.
    return _viol;
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getSourceRange()
   */
  public ISourceRange getSourceRange() {
    // The cause location is fetched again on each call, not cached.
    IResultLocation loc = _viol.getCauseLocation();
    if( loc == null ) {
      return null;
    }
    return loc.getSourceRange();
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getTestableInput()
   */
  public ITestableInput getTestableInput() {
    IResultLocation loc = _viol.getCauseLocation();
    if( loc == null ) {
      return null;
    }
    return loc.getTestableInput();
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#getAttribute(java.lang.String)
   */
  public String getAttribute( String name ) {
    // For example, getAttribute("loc_ln") reads the violation's "cause_loc_ln" attribute.
    return _viol.getAttribute( "cause_" + name );
  }

  /*
   * @see com.ellelia.xtest.results.locations.ILocationOwner#addAttribute(java.lang.String, java.lang.String)
   */
  public void addAttribute( String key, String value ) {
    _viol.addAttribute( "cause_" + key, value );
  }

  private final IFlowAnalysisViolation _viol;
}
