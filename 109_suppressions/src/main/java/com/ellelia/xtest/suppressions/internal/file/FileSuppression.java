package com.ellelia.xtest.suppressions.internal.file;

import com.ellelia.xtest.results.api.suppressions.ISuppression;

/**
 * Suppression found in a suppression file; it keeps the reason, author and date of the record.
 */
public class FileSuppression implements ISuppression {

  private final String _sReason;
  private final String _sUser;
  private final long _lDate;

  /**
   * lDate is stored as given; no unit or range is checked here.
   */
  public FileSuppression( String sReason, String sUser, long lDate ) {
    _sReason = sReason;
    _sUser = sUser;
    _lDate = lDate;
  }

  // inherit JAVADOC
  public String getReason() {
    return _sReason;
  }

  // inherit JAVADOC
  public String getUser() {
    return _sUser;
  }

  // inherit JAVADOC
  public long getDate() {
    return _lDate;
  }

  public String getType() {
    // Every instance reports the same constant, which is inherited from ISuppression.
    return IN_FILE_SUPPRESSION_TYPE;
  }

}
