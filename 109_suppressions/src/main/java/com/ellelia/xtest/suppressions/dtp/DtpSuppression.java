/*
 * Exposes a violation's server-side suppression as an ISuppression by reading its suppReason,
 * suppAuthor and suppDate attributes on every call; nothing is cached.
 */
package com.ellelia.xtest.suppressions.dtp;

import com.ellelia.xtest.common.DateUtil;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ISuppression;

import java.util.Date;

public class DtpSuppression implements ISuppression {

  private final IViolation _violation;

  public DtpSuppression( IViolation violation ) {
    _violation = violation;
  }

  // inherit JAVADOC
  public String getReason() {
    return _violation.getAttribute( "suppReason" );
  }

  // inherit JAVADOC
  public String getUser() {
    return _violation.getAttribute( "suppAuthor" );
  }

  // inherit JAVADOC
  public long getDate() {
    String sDate = _violation.getAttribute( "suppDate" );
    Date date = DateUtil.parseIsoLocalDateTime( sDate );
    if (date != null) {
      return date.getTime();
    }
    // When DateUtil returns null for the suppDate text, the current clock time is returned
    // instead, so repeated calls can give different values.
    long lDate = System.currentTimeMillis();
    return lDate;
  }

  public String getType() {
    return "dtp-server";
  }

}
