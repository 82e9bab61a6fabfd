package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.suppressions.IMultiLocationSuppression;
import com.ellelia.xtest.results.api.suppressions.ISuppression;

import java.util.ArrayList;
import java.util.List;

/**
 * Class stores a comments which suppress given issues on location of path elements
 * as well as suppress over whole violation.
 */
public class MultiLocationCommentSuppression implements IMultiLocationSuppression {

  private final List<CommentSuppression> _pathElementsSuppressions = new ArrayList<CommentSuppression>();

  private CommentSuppression _violationSuppression = null;

  /**
   * violationSuppression may be null when only path elements are suppressed.
   */
  public MultiLocationCommentSuppression( CommentSuppression violationSuppression ) {
    _violationSuppression = violationSuppression;
  }

  /**
   * Returns main suppression data for violation. It is the first suppression for violation
   * (if exists) or suppression for first path element.
   * 
   * @return main suppression or null if there is none
   */
  private ISuppression getMainSuppression() {
    // A whole-violation suppression takes precedence over the first added path element
    // suppression.
    if( _violationSuppression != null ) {
      return _violationSuppression;
    }
    else if( !isEmpty() ) {
      return _pathElementsSuppressions.get( 0 );
    }
    else {
      return null;
    }
  }

  @Override
  public String getReason() {
    ISuppression supp = getMainSuppression();
    if( supp == null ) {
      return "";
    }
    else {
      return supp.getReason();
    }
  }

  @Override
  public String getUser() {
    ISuppression supp = getMainSuppression();
    if( supp == null ) {
      return "";
    }
    else {
      return supp.getUser();
    }
  }

  @Override
  public long getDate() {
    ISuppression supp = getMainSuppression();
    if( supp == null ) {
      // With no suppression this is the current time, so the value changes between calls.
      return System.currentTimeMillis();
    }
    else {
      return supp.getDate();
    }
  }

  @Override
  public String getType() {
    return "comment";
  }

  @Override
  public ISuppression getSuppression( IPathElement element ) {
    // Linear search that returns the earliest added match. The cast holds because
    // addPathElementSuppresion only accepts CommentSuppression.
    for( ISuppression supp : _pathElementsSuppressions ) {
      if( UObject.equals( ((CommentSuppression)supp).getPathElement(), element )) {
        return supp;
      }
    }
    return null;
  }

  /**
   * Get suppression over whole violation or null if does not exist
   * 
   * @return suppression over whole violation
   */
  @Override
  public ISuppression getViolationSuppression() {
    return _violationSuppression;
  }

  public void addPathElementSuppresion( CommentSuppression pathElementSuppression ) {
    _pathElementsSuppressions.add( pathElementSuppression );
  }

  /**
   * Only path element suppressions count here. A violation suppression alone still reports empty.
   */
  public boolean isEmpty() {
    return _pathElementsSuppressions.isEmpty();
  }
}
