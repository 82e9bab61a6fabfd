package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.suppressions.IMultiLocationSuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppression;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines comment suppression which needs to be applied to multiple locations
 */
public class MultiLocationCommentSuppression implements IMultiLocationSuppression {

  /**
   * @param suppression the comment suppression with parent path element (root of the path)
   */
  public MultiLocationCommentSuppression( CommentSuppression suppression ) {
    // May be null, in which case reason, user and date come from the first path element
    // suppression.
    _violationSuppression = suppression;
  }

  public String getReason() {
    ISuppression supp = getMainSuppression();
    // Empty string when there is no suppression at all.
    return supp == null ? "" : supp.getReason();
  }

  public String getUser() {
    ISuppression supp = getMainSuppression();
    return supp == null ? "" : supp.getUser();
  }

  public long getDate() {
    ISuppression supp = getMainSuppression();
    // Falls back to the current time when there is no suppression, so the value changes between
    // calls.
    return supp == null ? System.currentTimeMillis() : supp.getDate();
  }

  public String getType() {
    return "comment";
  }

  /**
   * Gets comment suppression for specific path element
   *
   * @param element the path element for which suppression needs to be retrieved
   * @return the comment suppression for specific path element
   */
  public ISuppression getSuppression( IPathElement element ) {
    for (ISuppression supp : _pathElementsSuppressions) {
      // Every stored element is a CommentSuppression, so the cast holds; the first match wins and
      // null means none.
      if (UObject.equals( ((CommentSuppression)supp).getPathElement(), element )) {
        return supp;
      }
    }
    return null;
  }

  /**
   * Gets comment suppression to be applied to all path elements
   *
   * @return the comment suppression to be applied to all path elements
   */
  public ISuppression getViolationSuppression() {
    return _violationSuppression;
  }

  /**
   * Adds dedicated suppression for path element
   *
   * @param pathElementSuppression the dedicated suppression for path element
   */
  public void addPathElementSuppresion( CommentSuppression pathElementSuppression ) {
    _pathElementsSuppressions.add( pathElementSuppression );
  }

  public boolean isEmpty() {
    // Looks only at path element suppressions and ignores the violation suppression.
    return _pathElementsSuppressions.isEmpty();
  }

  private ISuppression getMainSuppression() {
    if (_violationSuppression != null) {
      return _violationSuppression;
    }
    if ( !isEmpty()) {
      return _pathElementsSuppressions.get( 0 );
    }
    return null;
  }

  // suppressions linked directly to path elements
  private final List<CommentSuppression> _pathElementsSuppressions = new ArrayList<CommentSuppression>();
  // suppression defined for violation (which is to be applied for all path elements)
  private CommentSuppression _violationSuppression = null;

}
