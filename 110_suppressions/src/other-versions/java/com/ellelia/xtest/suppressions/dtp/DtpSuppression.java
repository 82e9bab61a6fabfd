package com.ellelia.xtest.suppressions.dtp;

import com.ellelia.xtest.common.DateUtil;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ISuppression;

import java.util.Date;

/**
 * A suppression that wraps suppression information stored in violation attributes.
 */
public class DtpSuppression implements ISuppression {

   /**
    * Holds no copy of the data; every getter reads the violation's attributes at call time.
    */
   private final IViolation _violation;

   public DtpSuppression(IViolation violation) {
      _violation = violation;
   }

   /** {@inheritDoc} */
   @Override
   public String getType() {

      return "dtp-server"; //$NON-NLS-1$
   }

   /** {@inheritDoc} */
   @Override
   public String getReason() {

      // The reason is stored as a violation attribute.
      return _violation.getAttribute( "suppReason" ); //$NON-NLS-1$
   }

   /** {@inheritDoc} */
   @Override
   public String getUser() {

      // The user is stored as a violation attribute.
      return _violation.getAttribute( "suppAuthor" ); //$NON-NLS-1$
   }

   /** {@inheritDoc} */
   @Override
   public long getDate() {
      String sDate = _violation.getAttribute( "suppDate" ); //$NON-NLS-1$
      // An unparsable or absent date yields the current time, so the value can differ between
      // calls.
      Date date = DateUtil.parseIsoLocalDateTime( sDate );
      if( date != null ) {
         return date.getTime();
      }
      long lDate = System.currentTimeMillis();

      return lDate;
   }

}
