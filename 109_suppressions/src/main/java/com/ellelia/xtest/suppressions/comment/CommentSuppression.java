/*
 * Describes one violation suppressed by a source comment, giving the reason, the user, a timestamp
 * and an optional path element. The user is read from the violation's auth attribute, and the date
 * is the moment the object was built.
 */
package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ISuppression;

public class CommentSuppression implements ISuppression {

  private final IViolation _violation;
  private IPathElement _pathElement = null;
  private final String _sReason;
  private final long _lDate;
    
  public CommentSuppression(IViolation violation, String sReason) {
    // No path element is attached in this form.
    this(violation, null, sReason);
  }
  
  public CommentSuppression(IViolation violation, IPathElement pathElement, String sReason) {
    _sReason = sReason;
    _violation = violation;
    _pathElement = pathElement;
    // The timestamp records when this object was created, not when the comment was written.
    _lDate = System.currentTimeMillis();
  }

  @Override
  public String getReason() {
    return _sReason;
  }

  @Override
  public String getUser() {
    return _violation.getAttribute("auth"); //NON-NLS-1$
  }

  @Override
  public long getDate() {
    return _lDate;
  }

  public String getType() {
    return "comment"; //NON-NLS-1$
  }

  public  IPathElement getPathElement() {
    return _pathElement;
  }
  
  public IViolation getViolation() {
    return _violation;
  }
}
