package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.reports.ISessionData;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;

import java.io.File;

/**
 * This class provides facility to generate image file names used during HTML reports generation.
 */
public final class ImageNameUtil 
{
  /**
   * Static helpers only; no instances are made.
   */
  private ImageNameUtil() {}
  
  /**
   * 
   * @param sDeveloper  - if not null will be appended to image name
   * @param sessionData - must by SessionData object
   * @return File name
   */
  public static String getCodingStandardsImageName( String sDeveloper, SessionData sessionData )
  {
    // Names from the SessionData overloads always carry the ".jpeg" extension.
    return getImageName( STANDARD_IMG, sDeveloper, sessionData );
  }
  
  /**
   * 
   * @param sDeveloper if not null will be appended to image name
   * @param sessionData - must by SessionData object
   * @return File name
   */
  public static String getCodeReviewImageName( String sDeveloper, SessionData sessionData )
  {
    return getImageName( CODE_REVIEW_IMG, sDeveloper, sessionData );
  }
  
  /**
   * 
   * @param sDeveloper  if not null then included in file name
   * @param sessionData  must by SessionData object
   * @return File name
   */
  public static String getGoalsImageName( String sDeveloper, SessionData sessionData )
  {
    return getImageName( GOALS_IMG, sDeveloper, sessionData );
  }
  
  /**
   * 
   * @param sDeveloper  if not null then included in file name
   * @param sessionData  must by SessionData object
   * @return File name
   */
  public static String getFunctionalTasksImageName( String sDeveloper, SessionData sessionData )
  {
    return getImageName( FUNC_TASKS_IMG, sDeveloper, sessionData );
  }
  
  /**
   * @param sDeveloper  if not null then included in file name
   * @param sessionData  must by SessionData object
   * @return File name
   */
  public static String getFunctionalTestCasesImageName( String sDeveloper, SessionData sessionData )
  {
    return getImageName( FUNC_TESTCASES_IMG, sDeveloper, sessionData );
  }
  
  /**
   * 
   * @param sDeveloper  if not null then included in file name
   * @param sessionData  must by SessionData object
   * @return File name
   */
  public static String getExecTasksImageName( String sDeveloper, SessionData sessionData )
  {
    return getImageName( UNIT_EXC_TASKS_IMG, sDeveloper, sessionData );
  }
  
  public static String getExecTestCasesImageName( String sDeveloper, SessionData sessionData )
  {
    return getImageName( UNIT_EXC_TESTCASES_IMG, sDeveloper, sessionData );
  }
  
  public static String getExecutionCoverageImageName( SessionData sessionData )
  {
    // These image types never include a developer id in their names.
    return getImageName( UNIT_CVG_IMG, null, sessionData );
  }
  
  public static String getMemStatisticsImageName( SessionData sessionData )
  {
    return getImageName( MEM_STATS_IMG, null, sessionData );
  }
  
  public static String getTimeStatisticsImageName( SessionData sessionData )
  {
    return getImageName( TIME_STATS_IMG, null, sessionData );
  }
  
  /**
   * Returns File object for coding standard image.
   * @param sOutputDir - String representation of path to target image directory.
   * @param sDeveloper - if not null will be appended to image name
   * @param sessionData - session data
   * @return image file
   */
  public static File getCodingStandardsImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData )
  {
    return getCodingStandardsImageFile( sOutputDir, sDeveloper, sessionData, true );
  }
  
  /**
   * 
   * @param sOutputDir - output directory
   * @param sDeveloper - if not null will be appended to image name
   * @param sessionData - session data
   * @param bIncludeExtension - should the file extension be included
   * @return image file
   */
  public static File getCodingStandardsImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData, boolean bIncludeExtension )
  {
    // The directory and name are joined with the platform separator; sOutputDir is used as given,
    // so a null becomes the text "null".
    return new File( sOutputDir + File.separator + 
                     getImageName( STANDARD_IMG, sDeveloper, sessionData, bIncludeExtension ) );
  }
  
  /**
   * Returns File object for code review image.
   * @param sOutputDir - String representation of path to target image directory.
   * @param sDeveloper - if not null will be appended to image name
   * @param sessionData - session data.
   * @return image file
   */
  public static File getCodeReviewImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData )
  {
    return getCodeReviewImageFile( sOutputDir, sDeveloper, sessionData, true );
  }
  
  /**
   * 
   * @param sOutputDir  output directory
   * @param sDeveloper  if not not null appended to the image name
   * @param sessionData  session data
   * @param bIncludeExtension - should the image file extension be included
   * @return image file
   */
  public static File getCodeReviewImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
                     getImageName( CODE_REVIEW_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  /**
   * 
   * @param sOutputDir  output directory
   * @param sDeveloper  if not null appended to the image name
   * @param sessionData  session data
   * @return image file
   */
  public static File getGoalsImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData )
  {
    return getGoalsImageFile( sOutputDir, sDeveloper, sessionData, true );
  }
  
  /**
   * 
   * @param sOutputDir  output directory
   * @param sDeveloper  if not null appended to the image name
   * @param sessionData  session data
   * @param bIncludeExtension - should the image file extension be included
   * @return image file
   */
  public static File getGoalsImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
        getImageName( GOALS_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  public static File getFunctionalTasksImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData )
  {
    return getFunctionalTasksImageFile( sOutputDir, sDeveloper, sessionData, true );
  }
  
  public static File getFunctionalTestCasesImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData )
  {
    // This overload takes sDeveloper but drops it, so the file name never holds an author id.
    return getFunctionalTestCasesImageFile( sOutputDir, sessionData, true );
  }

  public static File getExecTasksImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData )
  {
    return getExecTasksImageFile( sOutputDir, sDeveloper, sessionData, true );
  }
  
  public static File getExecTestCasesImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData )
  {
    // sDeveloper is dropped here too; test-case image names carry only the prefix and the time.
    return getExecTestCasesImageFile( sOutputDir, sessionData, true );
  }
  
  /**
   * 
   * @param sOutputDir  target directory path
   * @param sDeveloper  if not null appended to the image name
   * @param sessionData  session data
   * @param bIncludeExtension - should the image file extension be included
   * @return image file
   */
  public static File getExecTasksImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
                     getImageName( UNIT_EXC_TASKS_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  public static File getExecTestCasesImageFile( String sOutputDir, ISessionData sessionData, boolean bIncludeExtension )
  {
    // Unlike the tasks image, the test-case image is always named without an author id.
    return new File( sOutputDir + File.separator + 
        getImageName( UNIT_EXC_TESTCASES_IMG, null, sessionData, bIncludeExtension ));
  }
  
  public static File getFunctionalTasksImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
        getImageName( FUNC_TASKS_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  public static File getFunctionalTestCasesImageFile( String sOutputDir, ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
        getImageName( FUNC_TESTCASES_IMG, null, sessionData, bIncludeExtension ));
  }
  
  /**
   * 
   * @param sOutputDir  target directory path
   * @param sDeveloper  if not null appended to the image name
   * @param sessionData  session data
   * @return image file
   */
  public static File getExecutionCoverageImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData )
  {
    return getExecutionCoverageImageFile( sOutputDir, sDeveloper, sessionData, true );
  }
  
  /**
   * 
   * @param sOutputDir  target directory path
   * @param sDeveloper  if not null  then appended to the image name
   * @param sessionData  session data
   * @param bIncludeExtension  should be the image extension included
   * @return image file
   */
  public static File getExecutionCoverageImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
        getImageName( UNIT_CVG_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  public static File getExecutionLineCoverageSummaryImageFile( String sOutputDir, String sDeveloper, 
                                                               ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
        getImageName( UNIT_LC_CVG_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  public static File getExecutionDecisionCoverageSummaryImageFile( String sOutputDir, 
                                                                   String sDeveloper, ISessionData sessionData, 
                                                                   boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
                     getImageName( UNIT_DC_CVG_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension ));
    
  }
  
  /**
   * 
   * @param sOutputDir  target directory path 
   * @param sDeveloper  if not null appended to the image name
   * @param sessionData  session data
   * @param bIncludeExtension  should the image filename extension be included
   * @return image file
   */
  public static File getExecutionSummaryImageFile( String sOutputDir, String sDeveloper, 
                                                   ISessionData sessionData, boolean bIncludeExtension ) 
  {
    return new File( sOutputDir + File.separator + 
        getImageName( UNIT_EXC_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  /**
   * 
   * @param sOutputDir  target directory path
   * @param sDeveloper  if not null appended to the image name
   * @param sessionData  session data
   * @param bIncludeExtension  should the image filename extension be included
   * @return image file
   */
  public static File getCodingStandardsSummaryImageFile( String sOutputDir, String sDeveloper, 
                                                              ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
        getImageName( STANDARD_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  /**
   * 
   * @param sOutputDir
   * @param sDeveloper  if not null appended to the image name 
   * @param sessionData
   * @param bIncludeExtension
   * @return image file
   */
  public static File getFunctionalSummaryImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator +
                     getImageName( FUNC_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  public static File getChangeSummaryImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
        getImageName( CHANGE_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  public static File getAPICoverageSummaryImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator + 
        getImageName( API_CVG_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension ));
  }
  
  /**
   * 
   * @param sOutputDir target directory path
   * @param sessionData  session data
   * @return image file
   */
  public static File getMemStatisticsImageFile( String sOutputDir, ISessionData sessionData )
  {
    // The extension is always included in this overload.
    return new File( sOutputDir + File.separator + 
        getImageName( MEM_STATS_IMG, null, sessionData, true ));
  }
  
  /**
   * 
   * @param sOutputDir  target directory path
   * @param sessionData  session data
   * @param bIncludeExtension  should the file extension be included
   * @return image file
   */
  public static File getMemStatisticsImageFile( String sOutputDir, SessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator +
        getImageName( MEM_STATS_IMG, null, sessionData, bIncludeExtension ));
  }
  
  public static File getTimeStatisticsImageFile( String sOutputDir, ISessionData sessionData )
  {
    return new File( sOutputDir + File.separator +
        getImageName( TIME_STATS_IMG, null, sessionData, true ));
  }
  
  /**
   * 
   * @param sOutputDir  target directory path
   * @param sessionData  session data
   * @param bIncludeExtension  should the file extension be included
   * @return image file
   */
  public static File getTimeStatisticsImageFile( String sOutputDir, SessionData sessionData, boolean bIncludeExtension )
  {
    return new File( sOutputDir + File.separator +
             getImageName( TIME_STATS_IMG, null, sessionData, bIncludeExtension ));
  }
    
  /**
   * The logo has a fixed name with no session time, so every report in one directory shares the
   * same file.
   */
  public static File getHeaderLogoImageFile( String sOutputDir )
  {
    return new File( sOutputDir + File.separator +
                     HEADER_LOGO_IMG_NAME );
  }
  
  /******************************************
   *                privates
   ******************************************/
  private static String getImageName( String sTypePrefix, String sDeveloper, SessionData sessionData )
  {
    // This overload always adds the extension.
    return getImageName( sTypePrefix, sDeveloper, sessionData, true ); 
  }
  
  /**
   * Generate a file  name depending on the image type and developer
   * @param sTypePrefix  used by a concrete type of image, for example "standard_", "cr_", "goals_"
   * @param sDeveloper  the developer, may be null
   * @param sessionData  session data
   * @param bIncludeExtendsion  should generated filename to have a jpeg image extension
   * @return image file name
   */
  private static String getImageName( String sTypePrefix, String sDeveloper, ISessionData sessionData, 
                                      boolean bIncludeExtendsion )
  {
    // The name depends on the session start time, so images from one session share a stamp and
    // other sessions get different names.
    String sTime = ReportsUtil.getImagesFormattedDate( sessionData.getSessionStartTime() );
    String sResult = null;
    
    // with a known author the name is <prefix><authorId>_<timestamp>, otherwise <prefix><timestamp>
    if( sDeveloper != null ) {
      // An unknown developer yields no author id, and the name falls back to prefix plus time, the
      // same name as the no-developer case.
      String sAuthorId = sessionData.getAuthorId( sDeveloper );
      if( sAuthorId != null ) { 
        // For example, prefix "cr_", author id "7" and time T give "cr_7_T".
        sResult = sTypePrefix + sAuthorId + UNDERLINE + sTime;
      }
    }
    if( sResult == null ) {
      sResult = sTypePrefix + sTime ;  
    }

    // The extension is ".jpeg", not ".jpg"; readers of these files must match this spelling.
    return bIncludeExtendsion ? sResult + ".jpeg" : sResult;
  }
  
  private static final String UNDERLINE   = "_";
  /**
   * Several prefixes start with others, such as "unit_exc_" and "unit_exc_tc_", so a name cannot
   * be sorted by prefix matching alone.
   */
  private static final String STANDARD_IMG = "standard_";
  private static final String UNIT_CVG_IMG     = "unit_cvg_";
  private static final String UNIT_EXC_TASKS_IMG = "unit_exc_";
  private static final String UNIT_EXC_TESTCASES_IMG = "unit_exc_tc_";
  private static final String FUNC_TASKS_IMG = "func_";
  private static final String FUNC_TESTCASES_IMG = "func_tc_";
  private static final String GOALS_IMG = "goals_";
  private static final String CODE_REVIEW_IMG = "cr_";
  private static final String MEM_STATS_IMG = "mem_stats_";
  private static final String TIME_STATS_IMG = "time_stats_";
  private static final String STANDARD_SUMMARY_IMG = "standard_summary_";
  private static final String UNIT_LC_CVG_SUMMARY_IMG = "unit_cvg_summary_LC_";
  private static final String UNIT_DC_CVG_SUMMARY_IMG = "unit_cvg_summary_DC_";
  private static final String UNIT_EXC_SUMMARY_IMG = "unit_exc_summary_";
  private static final String FUNC_SUMMARY_IMG = "func_summary_";
  private static final String CHANGE_SUMMARY_IMG = "change_summary_";
  private static final String API_CVG_SUMMARY_IMG = "api_cvg_summary_";
  private static final String HEADER_LOGO_IMG_NAME = "rep_header_logo_x10.png";
}
