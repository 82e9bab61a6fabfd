/*
 * Carries a reassignment's type and assigned author exactly as passed to the constructor, nulls
 * included. The reason and user are always empty, and the date is always -1.
 */
package com.ellelia.xtest.authorship.internal.reassignments;

import com.ellelia.xtest.results.api.reassignments.IReassignment;

/**
 * Reassignment entry.
 */
public class Reassignment implements IReassignment {

  private final String _sType;
  private final String _sAuthor;

  /**
   * @param sType   reassignment type
   * @param sAuthor reassignment author
   */
  public Reassignment( String sType, String sAuthor ) {
    _sType = sType;
    _sAuthor = sAuthor;
  }

  @Override
  public String getType() {
    return _sType;
  }

  @Override
  public String getAssignedAuthor() {
    return _sAuthor;
  }

  @Override
  public String getReason() {
    return "";
  }

  @Override
  public String getUser() {
    return "";
  }

  @Override
  public long getDate() {
    return -1;
  }

}
