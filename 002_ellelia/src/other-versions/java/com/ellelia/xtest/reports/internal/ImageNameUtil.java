/*
 * Builds the names and output-directory paths of report chart images from a type prefix, an
 * optional author id and the session start time. Each public getter fixes a type prefix and hands
 * off to the four-argument getImageName, which appends an author id when one is found, then the
 * formatted session start time, and optionally ".jpeg". The name getters always include the
 * extension. The File getters join the output directory, File.separator and the name by plain
 * string concatenation. Only the header logo bypasses this scheme and uses a fixed name.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.reports.ISessionData;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;

import java.io.File;

/**
 * Utility class for image names generation.
 * 
 */
public final class ImageNameUtil {
  /**
   * Separates the author id from the time stamp; the type prefixes below already end in "_", so
   * none is needed between prefix and id.
   */
  private static final String UNDERLINE = "_"; //$NON-NLS-1$//;
  private static final String STANDARD_IMG = "standard_"; //$NON-NLS-1$//;
  private static final String UNIT_CVG_IMG = "unit_cvg_"; //$NON-NLS-1$//;
  private static final String UNIT_EXC_TASKS_IMG = "unit_exc_"; //$NON-NLS-1$//;
  private static final String UNIT_EXC_TESTCASES_IMG = "unit_exc_tc_"; //$NON-NLS-1$//;
  private static final String FUNC_TASKS_IMG = "func_"; //$NON-NLS-1$//;
  private static final String FUNC_TESTCASES_IMG = "func_tc_"; //$NON-NLS-1$//;
  private static final String GOALS_IMG = "goals_"; //$NON-NLS-1$//;
  private static final String CODE_REVIEW_IMG = "cr_"; //$NON-NLS-1$//;
  private static final String MEM_STATS_IMG = "mem_stats_"; //$NON-NLS-1$//;
  private static final String TIME_STATS_IMG = "time_stats_"; //$NON-NLS-1$//;
  private static final String STANDARD_SUMMARY_IMG = "standard_summary_"; //$NON-NLS-1$//;
  private static final String UNIT_LC_CVG_SUMMARY_IMG = "unit_cvg_summary_LC_"; //$NON-NLS-1$//;
  private static final String UNIT_DC_CVG_SUMMARY_IMG = "unit_cvg_summary_DC_"; //$NON-NLS-1$//;
  private static final String UNIT_EXC_SUMMARY_IMG = "unit_exc_summary_"; //$NON-NLS-1$//;
  private static final String FUNC_SUMMARY_IMG = "func_summary_"; //$NON-NLS-1$//;
  private static final String API_CVG_SUMMARY_IMG = "api_cvg_summary_"; //$NON-NLS-1$//;
  /**
   * A complete file name, not a prefix: it carries its own .png extension and no session or author
   * part.
   */
  private static final String HEADER_LOGO_IMG_NAME = "rep_header_logo_x10.png"; //$NON-NLS-1$//;

  private ImageNameUtil() {
    // prevent creating object
  }

  /**
   * Name-only getters return a bare file name with ".jpeg" and no directory; the developer
   * variants embed the author id when the session knows it.
   */
  public static String getCodingStandardsImageName( String sDeveloper, SessionData sessionData ) {
    return getImageName(STANDARD_IMG, sDeveloper, sessionData);
  }

  public static String getCodeReviewImageName( String sDeveloper, SessionData sessionData ) {
    return getImageName(CODE_REVIEW_IMG, sDeveloper, sessionData);
  }

  public static String getGoalsImageName( String sDeveloper, SessionData sessionData ) {
    return getImageName(GOALS_IMG, sDeveloper, sessionData);
  }

  public static String getFunctionalTasksImageName( String sDeveloper, SessionData sessionData ) {
    return getImageName(FUNC_TASKS_IMG, sDeveloper, sessionData);
  }

  public static String getFunctionalTestCasesImageName( String sDeveloper, SessionData sessionData ) {
    return getImageName(FUNC_TESTCASES_IMG, sDeveloper, sessionData);
  }

  public static String getExecTasksImageName( String sDeveloper, SessionData sessionData ) {
    return getImageName(UNIT_EXC_TASKS_IMG, sDeveloper, sessionData);
  }

  public static String getExecTestCasesImageName( String sDeveloper, SessionData sessionData ) {
    return getImageName(UNIT_EXC_TESTCASES_IMG, sDeveloper, sessionData);
  }

  /**
   * Coverage, memory and time-statistics names pass no developer, so there is one name per session
   * for each of these types.
   */
  public static String getExecutionCoverageImageName( SessionData sessionData ) {
    return getImageName(UNIT_CVG_IMG, null, sessionData);
  }

  public static String getMemStatisticsImageName( SessionData sessionData ) {
    return getImageName(MEM_STATS_IMG, null, sessionData);
  }

  public static String getTimeStatisticsImageName( SessionData sessionData ) {
    return getImageName(TIME_STATS_IMG, null, sessionData);
  }

  /**
   * Three-argument File getters delegate with bIncludeExtension true, giving the same path as the
   * four-argument form with the extension.
   */
  public static File getCodingStandardsImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData ) {
    return getCodingStandardsImageFile(sOutputDir, sDeveloper, sessionData, true);
  }

  public static File getCodingStandardsImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData,
      boolean bIncludeExtension )
  {
    // Built by concatenation, so sOutputDir is used as given, relative or absolute; constructing
    // the File creates nothing on disk.
    return new File(sOutputDir + File.separator
        + getImageName(STANDARD_IMG, sDeveloper, sessionData, bIncludeExtension));
  }

  public static File getCodeReviewImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData ) {
    return getCodeReviewImageFile(sOutputDir, sDeveloper, sessionData, true);
  }

  public static File getCodeReviewImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData,
      boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(CODE_REVIEW_IMG, sDeveloper, sessionData, bIncludeExtension));
  }

  public static File getGoalsImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData ) {
    return getGoalsImageFile(sOutputDir, sDeveloper, sessionData, true);
  }

  public static File getGoalsImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData,
      boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator + getImageName(GOALS_IMG, sDeveloper, sessionData, bIncludeExtension));
  }

  public static File getFunctionalTasksImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData ) {
    return getFunctionalTasksImageFile(sOutputDir, sDeveloper, sessionData, true);
  }

  /**
   * sDeveloper is not passed on: this delegates to the overload without a developer, so the file
   * name never carries an author id.
   */
  public static File getFunctionalTestCasesImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData ) {
    return getFunctionalTestCasesImageFile(sOutputDir, sessionData, true);
  }

  public static File getExecTasksImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData ) {
    return getExecTasksImageFile(sOutputDir, sDeveloper, sessionData, true);
  }

  /**
   * Likewise does not use sDeveloper; this file is named per session only.
   */
  public static File getExecTestCasesImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData ) {
    return getExecTestCasesImageFile(sOutputDir, sessionData, true);
  }

  public static File getExecTasksImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData,
      boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(UNIT_EXC_TASKS_IMG, sDeveloper, sessionData, bIncludeExtension));
  }

  /**
   * With no developer parameter, the name is the prefix plus the session time, e.g. "unit_exc_tc_"
   * + time, with ".jpeg" when requested.
   */
  public static File getExecTestCasesImageFile( String sOutputDir, ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(UNIT_EXC_TESTCASES_IMG, null, sessionData, bIncludeExtension));
  }

  public static File getFunctionalTasksImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData,
      boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(FUNC_TASKS_IMG, sDeveloper, sessionData, bIncludeExtension));
  }

  public static File getFunctionalTestCasesImageFile( String sOutputDir, ISessionData sessionData,
      boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(FUNC_TESTCASES_IMG, null, sessionData, bIncludeExtension));
  }

  public static File getExecutionCoverageImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData ) {
    return getExecutionCoverageImageFile(sOutputDir, sDeveloper, sessionData, true);
  }

  public static File getExecutionCoverageImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData,
      boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(UNIT_CVG_IMG, sDeveloper, sessionData, bIncludeExtension));
  }

  /**
   * Line- and decision-coverage summaries differ only by the LC/DC part of their prefixes, so both
   * can exist for the same author and session without clashing.
   */
  public static File getExecutionLineCoverageSummaryImageFile( String sOutputDir, String sDeveloper,
      ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(UNIT_LC_CVG_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension));
  }
  
  public static File getExecutionDecisionCoverageSummaryImageFile( String sOutputDir, String sDeveloper,
      ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(UNIT_DC_CVG_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension));
  }

  public static File getExecutionSummaryImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData,
      boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(UNIT_EXC_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension));
  }

  public static File getCodingStandardsSummaryImageFile( String sOutputDir, String sDeveloper,
      ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(STANDARD_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension));
  }

  public static File getFunctionalSummaryImageFile( String sOutputDir, String sDeveloper, ISessionData sessionData,
      boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(FUNC_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension));
  }
  
  public static File getAPICoverageSummaryImageFile( String sOutputDir, String sDeveloper,
      ISessionData sessionData, boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator
        + getImageName(API_CVG_SUMMARY_IMG, sDeveloper, sessionData, bIncludeExtension));
  }

  /**
   * The ISessionData overloads always include the extension; the SessionData overload below lets
   * the caller choose.
   */
  public static File getMemStatisticsImageFile( String sOutputDir, ISessionData sessionData ) {
    return new File(sOutputDir + File.separator + getImageName(MEM_STATS_IMG, null, sessionData, true));
  }

  /**
   * Takes the concrete SessionData and passes it to getImageName's ISessionData parameter, which
   * compiles only because SessionData is assignable to ISessionData.
   */
  public static File getMemStatisticsImageFile( String sOutputDir, SessionData sessionData, boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator + getImageName(MEM_STATS_IMG, null, sessionData, bIncludeExtension));
  }

  public static File getTimeStatisticsImageFile( String sOutputDir, ISessionData sessionData ) {
    return new File(sOutputDir + File.separator + getImageName(TIME_STATS_IMG, null, sessionData, true));
  }

  public static File getTimeStatisticsImageFile( String sOutputDir, SessionData sessionData, boolean bIncludeExtension )
  {
    return new File(sOutputDir + File.separator + getImageName(TIME_STATS_IMG, null, sessionData, bIncludeExtension));
  }

  /**
   * Independent of session and author: every report in the same directory resolves to the same
   * logo file.
   */
  public static File getHeaderLogoImageFile( String sOutputDir ) {
    return new File(sOutputDir + File.separator + HEADER_LOGO_IMG_NAME);
  }

  /**
   * Used by the name-only getters; always asks for the extension.
   */
  private static String getImageName( String sTypePrefix, String sDeveloper, SessionData sessionData ) {
    return getImageName(sTypePrefix, sDeveloper, sessionData, true);
  }

  private static String getImageName( String sTypePrefix, String sDeveloper, ISessionData sessionData,
      boolean bIncludeExtendsion )
  {
    // sessionData is dereferenced first, so it must be non-null on every path, even when no
    // developer is given; the start time is formatted the same way for every image type.
    String sTime = ReportsUtil.getImagesFormattedDate(sessionData.getSessionStartTime());
    String sResult = null;
    // A developer name only helps if the session maps it to an author id; an unknown developer
    // falls back to the session-wide name, the same one a null developer gets.
    if (sDeveloper != null) {
      String sAuthorId = sessionData.getAuthorId(sDeveloper);
      if (sAuthorId != null) {
        // E.g. prefix "goals_", author id "7" and time T give "goals_7_" + T.
        sResult = sTypePrefix + sAuthorId + UNDERLINE + sTime;
      }
    }
    if (sResult == null) {
      // E.g. "mem_stats_" + T; prefix and time join directly because the prefix ends in "_".
      sResult = sTypePrefix + sTime;
    }
    // When false, the caller gets the stem only and must add any extension itself; chart images
    // here are always named .jpeg, unlike the .png header logo.
    if (bIncludeExtendsion) {
      return sResult + ".jpeg"; //$NON-NLS-1$
    }
    return sResult;
  }
}
