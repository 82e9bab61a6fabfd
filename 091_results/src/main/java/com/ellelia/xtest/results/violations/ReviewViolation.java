/*
 * Represents a review issue as a violation with a fixed analyzer id. It keeps the review's id,
 * author, build review info, status and activities as given. The message shown for the violation
 * is taken from the first activity's comment. relocate builds a copy at a new location, and
 * equality adds the review id and build review id to the superclass check.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.BuildReviewInfo;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IReviewViolation;
import com.ellelia.xtest.results.api.ReviewActivity;

/**
 * Review violation reported by DTP.
 */
public class ReviewViolation extends AbstractViolation implements IReviewViolation {

  private int _id = -1;
  private String _author = null;
  private BuildReviewInfo _buildReviewInfo = null;
  private String _status = null;
  private ReviewActivity[] _activities;

  /**
   * DTP Analyzer Id
   */
  private static final String DTP_ANALYZER_ID = "DTP";

  public ReviewViolation( int id, String author, BuildReviewInfo buildReviewInfo, String status,
    ReviewActivity[] activities, IResultLocation location ) {
    // createMessage is static, so the message can be computed from the activities before any field
    // is assigned.
    super( DTP_ANALYZER_ID, null, location, createMessage( activities ) );
    _id = id;
    _author = author;
    _buildReviewInfo = buildReviewInfo;
    _status = status;
    _activities = activities;
  }

  @Override
  public int getId() {
    return _id;
  }

  @Override
  public String getAuthor() {
    return _author;
  }

  @Override
  public BuildReviewInfo getBuildReviewInfo() {
    return _buildReviewInfo;
  }

  @Override
  public String getStatus() {
    return _status;
  }

  @Override
  public ReviewActivity[] getActivities() {
    return _activities;
  }

  @Override
  public ReviewViolation relocate( final IResultLocation location ) {
    // The copy shares the same activities array reference, because the constructor stores the
    // array directly.
    final ReviewViolation oViolation = new ReviewViolation( getId(), getAuthor(), getBuildReviewInfo(),
      getStatus(), getActivities(), location );
    // This applies copyAttributes to the new instance, so it carries the attributes as well as the
    // constructor values.
    copyAttributes( oViolation );
    return oViolation;
  }

  @Override
  public ReviewViolation relocatePath( final IPathElement[] aoNewPath ) {
    //not implemented
    return this;
  }

  @Override
  public boolean equals( final Object aoObject ) {
    if( !super.equals( aoObject ) ) {
      return false;
    }
    if( !(aoObject instanceof ReviewViolation) ) {
      return false;
    }
    final ReviewViolation oReviewViolation = (ReviewViolation)aoObject;
    if( _id != oReviewViolation._id ) {
      return false;
    }
    // Precondition: both violations need a non-null build review info with a non-null id, because
    // neither is checked before the call.
    if( !_buildReviewInfo.getId().equals( oReviewViolation._buildReviewInfo.getId() ) ) {
      return false;
    }
    return true;
  }

  /**
   * Only the first activity is looked at. For example, activities whose first comment is "Wrong
   * bound" give "Wrong bound". A null or empty array, or an empty first comment, gives the default
   * message even if a later activity has a comment.
   */
  private static String createMessage( ReviewActivity[] aoActivities ) {
    if( !UArrays.isEmpty( aoActivities ) ) {
      String sComment = aoActivities[0].getComment();
      if( !UString.isEmpty( sComment ) ) {
        return sComment;
      }
    }
    return Messages.REVIEW_ISSUE_DEFAULT_MSG;
  }

}
