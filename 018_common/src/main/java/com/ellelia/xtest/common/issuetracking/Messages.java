/*
 * Localized strings for the tag display names and the preference page name. The static block calls
 * NLS.initMessages so these public static fields are filled from the class's resource bundle when
 * the class is loaded.
 */
package com.ellelia.xtest.common.issuetracking;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class ); // initialize resource bundle
  }
  
  public static String PR_READABLE_NAME;
  
  public static String FR_READABLE_NAME;
  
  public static String TASK_READABLE_NAME;
  
  public static String ASSET_READABLE_NAME;
  
  public static String REQ_READABLE_NAME;
  
  public static String TEST_READABLE_NAME;
  
  public static String IssueTrackingTagsPreferencePage_name;
  
  // Prevents instantiation
  private Messages() {}
}
