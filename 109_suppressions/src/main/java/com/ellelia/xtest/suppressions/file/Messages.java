/*
 * Holds the localized message strings of this package as static fields, filled by NLS.initMessages
 * when the class is first loaded. The shown service uses LOCALLY_IN_FILE as its label. Because the
 * private constructor prevents instances, callers read the fields directly through the class.
 */
package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {
   public static String FILE_SUPPRESSION_FORMAT_SETUP_PROBLEM_TITLE;

   public static String FILE_SUPPRESSION_MISSING_ATTRIBUTE_MESSAGE;

   public static String FILE_SUPPRESSION_WRONG_DATE_FORMAT_MESSAGE;
   
   public static String FILE_SUPPRESSION_WRONG_FILE_ATTRIBUTE_MESSAGE;
   
   public static String FILE_SUPPRESSION_DUPLICATED_ATTRIBUTE_MESSAGE;
   
   public static String SOME_VIOLATION_CANNOT_BE_SUPPRESS;
   
   public static String MORE_THAN_ONE_VIOLATIONS_CANNOT_BE_SUPPRESS;
   
   public static String LOCALLY_IN_FILE;

   public static String SUPPRESSION_FILE_ERROR_HEADER;

   public static String SUPPRESSION_FILE_CANNOT_BE_CREATED;

   public static String SUPPRESSION_FILE_CANNOT_BE_CREATED_IS_DIR_NOT_FILE;
   
   public static String SUPPRESSION_FILE_CANNOT_BE_UPDATED;

   static {
      NLS.initMessages( Messages.class );
   }

   private Messages() {
      // Empty
   }

}
