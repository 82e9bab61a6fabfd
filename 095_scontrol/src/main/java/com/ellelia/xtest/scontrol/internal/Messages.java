/*
 * Holds text for this package as public static String fields, which the static initializer asks
 * NLS.initMessages to fill from the class's resource bundle when the class first loads. The fields
 * group into status, process-failure, progress and repository-matching messages.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Externalized strings for this plug-in.
 */
public final class Messages extends NLS {

  public static String ALL_SOURCE_CONTROLS_DISABLED;
  public static String SOURCE_CONTROL_NOT_AVAILABLE;

  public static String OPERATION_TIMED_OUT;
  public static String CANNOT_CREATE_PROCESS;
  public static String NO_PERMISSION_TO_EXECUTE;
  public static String FILE_NOT_FOUND;

  public static String PROGRESS_ANALYZING_HISTORY;
  public static String PROGRESS_DETECTING_CONTROLLED_FILES;
  public static String PROGRESS_TEXT_COLLECTING_STATUS;
  public static String PROGRESS_DETECTING_MODIFIED_FILES;
  public static String PROGRESS_TEXT_UPDATING_FILES;
  public static String COMPARING_WITH_BRANCH;

  public static String REPOSITORY_PROPERTY_MATCHED;
  public static String REPOSITORY_PROPERTY_UNMATCHED;
  public static String NO_REPOSITORY_PROPERTY;
  public static String MATCHING_REPOSITORY_SIMILAR;
  public static String MATCHING_REPOSITORY_DIFFERENT_CREDENTIALS;
  public static String MATCHING_REPOSITORY_SAME_TYPE;
  public static String NO_REPOSITORIES_BUT_INFO_FOUND;

  static {
      // initialize resource bundle
      NLS.initMessages(Messages.class);
  }

  /**
   * Private so the class serves only as a holder of static fields.
   */
  private Messages() {}
}
