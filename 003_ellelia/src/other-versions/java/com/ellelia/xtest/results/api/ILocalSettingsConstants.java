package com.ellelia.xtest.results.api;

/**
 * Keys used in local settings. Goal and suppression keys are combined with GOAL_KEY_PREFIX or
 * COMMENT_SUPPR_KEY_PREFIX to form the full property names.
 */
public interface ILocalSettingsConstants {
  /** Prefix of key for defining the goal */
  String GOAL_KEY_PREFIX = "goal";
  /** The name of the goal */
  String GOAL_NAME = "name";
  /** Severities taken into account while computing the running left to goal */
  String GOAL_ACCEPTED_SEVERITIES = "severities";
  /** Maximum number of violations to recommend */
  String GOAL_MAX_TO_RECOMMEND = "max.to.recommend";
  /** Projects taken into account while computing the running left to goal */
  String GOAL_ACCEPTED_PROJECTS = "projects";
  /** Rules allowed to compute the running left to goal */
  String GOAL_ACCEPTED_RULES = "rules";
  /** Namespaces allowed to compute the running left to goal */
  String GOAL_ACCEPTED_NAMESPACES = "namespaces";
  /** Deadline of the goal */
  String GOAL_DEADLINE = "deadline";

  /** Prefix of key for defining execution category */
  String EXECUTION_CATEGORIES = "execution.categories"; //$NON-NLS-1$
  /** Main prefix of key for defining the suppressions. */
  String COMMENT_SUPPR_KEY_PREFIX = "suppression"; //$NON-NLS-1$
  /** Main key defining file extension for which suppressions are defined. */
  String COMMENT_SUPPR_FILE_EXT = "file.ext"; //$NON-NLS-1$
  /** Main key defining the suppressed message. */
  String COMMENT_SUPPR_COMMENT = "comment"; //$NON-NLS-1$
  /** Optional suffix for suppressed message. */
  String COMMENT_SUPPR_COMMENT_SUFFIX = "comment.suffix"; //$NON-NLS-1$
  /** Key defining whether suppressions apply to blocks only. */
  String COMMENT_SUPPR_BLOCK_ONLY = "block.only"; //$NON-NLS-1$

  //----------------------------------------------------------------------------
  //Suppression Locations Constants
  //----------------------------------------------------------------------------
  /**
   * Example:<br>
   * suppression.local.dir=C:/projects/example
   * <br><br>
   */
  String SUPPRESSION_LOCAL_DIR = "suppression.local.dir"; //$NON-NLS-1$
  /**
   * Key naming where in-file suppressions are stored.
   */
  String INFILE_SUPPRESSION_LOCATION = "suppression.infile.location"; //$NON-NLS-1$
  /**
   * Key for the date pattern used in in-file suppressions. If it is absent, the default pattern
   * below is expected to apply.
   */
  String INFILE_SUPPRESSION_DATE_FORMAT = "suppression.infile.date.format"; //$NON-NLS-1$
  /**
   * A java.text date pattern giving a four-digit year, then a zero-padded month and day, separated
   * by hyphens.
   */
  String INFILE_SUPPRESSION_DATE_FORMAT_DEFAULT = "yyyy-MM-dd"; //$NON-NLS-1$
}
