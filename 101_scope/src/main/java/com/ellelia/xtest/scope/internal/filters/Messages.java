/*
 * Holds the display names and console messages of the filters in this package as public static
 * strings.
 */
package com.ellelia.xtest.scope.internal.filters;

import com.ellelia.xtest.common.nls.NLS;

final class Messages extends NLS
{
  public static String ChangeSetFilterName;

  public static String ContentFilterName;
  
  public static String FilesFilterName;
  
  public static String LargeFilesFilterName;
  
  public static String LinesFilterName;
  
  public static String PathsFilterName;
  
  public static String ResourcesFilterName;

  public static String AUTHORSHIP_SERVICE_NOT_AVAILABLE_LINES;

  public static String FINDING_LINES;
  
  public static String CHECKING_PATHS_TO_EXCLUDE;

  public static String CHECKING_RESOURCES_TO_EXCLUDE;

  public static String AUTHORSHIP_SERVICE_NOT_AVAILABLE;

  /**
   * The static block passes this class to NLS.initMessages on first load, before any filter reads
   * these fields, for instance in getId.
   */
  static
  {
    NLS.initMessages( Messages.class );
  }

  private Messages()
  {
    // empty constructor
  }
}
