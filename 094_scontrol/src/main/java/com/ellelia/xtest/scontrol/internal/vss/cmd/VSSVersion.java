package com.ellelia.xtest.scontrol.internal.vss.cmd;

import java.util.Date;

/**
 * Basic version info for one VSS item version.
 */

public final class VSSVersion {

  //MEMBER DATA
  private String _sFilename = null;
  private String _sComment = null;
  /**
   * Stays -1 until setVersion is called, which makes toString return null.
   */
  private int _versionNumber = -1;
  private String _sUsername = null;
  private Date _date = null;

  //-------------------------------------------------------
  //CONSTRUCTORS

  /**
   * CONSTRUCTOR
   * @param sRepositoryPath
   */
  public VSSVersion( String sRepositoryPath ) {
    _sFilename = sRepositoryPath;
  }

  //MEMBER METHODS
  /**
   * @return {@link #_sComment}
   */
  public String getComments() {
    return _sComment;
  }

  /**
   * @param sComment
   */
  public void setComments( String sComment ) {
    _sComment = sComment;
  }

  /**
   * @return {@link #_sUsername}
   */
  public String getUserName() {
    return _sUsername;
  }

  /**
   * @param sUsername
   */
  public void setUserName( String sUsername ) {
    _sUsername = sUsername;
  }

  /**
   * @param versionNumber
   */
  public void setVersion( int versionNumber ) {
    _versionNumber = versionNumber;
  }

  /**
   * @return {@link #_versionNumber}
   */
  public int getVersion() {
    return _versionNumber;
  }

  /**
   * @return {@link #_date}
   */
  public long getDateInLong() {
    // Throws NullPointerException if setDate was never called.
    return _date.getTime();
  }

  /**
   * @param date
   */
  public void setDate( Date date ) {
    _date = date;
  }

  @Override
  public String toString() {
    // Yields e.g. "$/proj/a.cv3" for path "$/proj/a.c" and version 3; a missing path or a version
    // below 1 gives null, not a string.
    return (_sFilename != null && _versionNumber > 0)
      ? (_sFilename + 'v' + _versionNumber) : null;
  }
}
