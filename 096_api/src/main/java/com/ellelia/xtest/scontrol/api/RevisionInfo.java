package com.ellelia.xtest.scontrol.api;

/**
 * Represents a source control revision entry with result attributes such as: name, date, author, and comment.
 */
@SuppressWarnings("nls")
public class RevisionInfo
{
  private final String _sName;
  /**
   * The unit of this date is not fixed here, unlike Revision, which uses milliseconds.
   */
  private final long   _lDate; 
  private final String _sAuthor;
  private final String _sComment;

  /**
   * Creates a <code>RevisionInfo</code> object.
   * @param sName revision name (revision ID).
   * @param lDate revision date.
   * @param sAuthor revision author name.
   * @param sComment revision comment.
   */
  public RevisionInfo( String sName, long lDate, String sAuthor, String sComment )
  {
    _sName = sName;
    _lDate = lDate;
    _sAuthor = sAuthor;
    _sComment = sComment;
  }
  
  /**
   * Retrieves the revision name (aka number).
   * @return revision number.
   */
  public String getName()
  {
    return _sName;
  }
  
  /** 
   * Retrieves date of source control revision.
   * 
   * @return revision date.
   */
  public long getDate()
  {
    return _lDate;
  }

  /**
   * Retrieves the revision's author name.
   * @return revision author name.
   */
  public String getAuthor()
  {
    return _sAuthor;
  }
  
  /**
   * Retrieves the comment associated with the source control revision.
   * @return comment associated with the source control revision.
   */
  public String getComment()
  {
    return _sComment;
  }
}
