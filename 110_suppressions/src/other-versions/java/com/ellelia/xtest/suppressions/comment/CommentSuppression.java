/*
 * A suppression of one violation by a source comment, optionally limited to one path element. The
 * reason is fixed at construction, the date is when this object was created, and the user is read
 * from the violation's "auth" attribute on each call.
 */
package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ISuppression;

public class CommentSuppression implements ISuppression {

  private final IViolation _violation;

  /**
   * Null means the suppression covers the whole violation.
   */
  private IPathElement _pathElement = null;
  
  private final String _sReason;
  
  private final long _lDate;
  
  public CommentSuppression( IViolation violation, String sReason ) {
    this( violation, null, sReason );
  }

  public CommentSuppression( IViolation violation, IPathElement pathElement, String sReason ) {
    _sReason = sReason;
    
    _violation = violation;
    _pathElement = pathElement;
    // This records when this object was created, not when the comment was written.
    _lDate = System.currentTimeMillis();
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.results.api.suppressions.ISuppression#getReason()
   */
  public String getReason() {
    return _sReason;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.results.api.suppressions.ISuppression#getUser()
   */
  public String getUser() {
    // Not stored; it is looked up on the violation each time.
    return _violation.getAttribute( "auth" );
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.results.api.suppressions.ISuppression#getDate()
   */
  public long getDate() {
    return _lDate;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.results.api.suppressions.ISuppression#getType()
   */
  public String getType() {
    return "comment";
  }

  /**
   * Get element of external test results
   * @return null if suppression is for whole external test results 
   */
  public IPathElement getPathElement() {
    return _pathElement;
  }
  
  public IViolation getViolation() {
    return _violation;
  }

}
