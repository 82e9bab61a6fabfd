package com.ellelia.xtest.results.api;

public interface ILocalSettingsConstants {

  /**
   * Goal settings are read under keys that begin with this prefix.
   */
  public static final String GOAL_KEY_PREFIX = "goal";

  /**
   * Defines the goal's unique name.
   */
  public static final String GOAL_NAME = "name";

  /**
   * Defines all accepted severities.
   */
  public static final String GOAL_ACCEPTED_SEVERITIES = "severities";

  /**
   * Defines the maximum number of violations to recommend for corrections.
   */
  public static final String GOAL_MAX_TO_RECOMMEND = "max.to.recommend";

  /**
   * Defines all projects which must correspond to goal.
   */
  public static final String GOAL_ACCEPTED_PROJECTS = "projects";

  /**
   * Defines rules ids which all violations must corresponds to.
   */
  public static final String GOAL_ACCEPTED_RULES = "rules";

  /**
   * Defines namespaces which all rules must corresponds to.
   */
  public static final String GOAL_ACCEPTED_NAMESPACES = "namespaces";

  /**
   * Defines the maximum correction date.
   */
  public static final String GOAL_DEADLINE = "deadline";

  /**
   * Defines categories which are apply during execution.
   */
  public static final String EXECUTION_CATEGORIES = "execution.categories";

  /**
   * Defines key prefix by which each suppression configuration's properties are identified.
   */
  public static final String COMMENT_SUPPR_KEY_PREFIX = "suppression";

  /**
   * Names the file extensions a suppression configuration applies to.
   */
  public static final String COMMENT_SUPPR_FILE_EXT = "file.ext";
  /**
   * Names the comment text that marks a suppression.
   */
  public static final String COMMENT_SUPPR_COMMENT = "comment";

  /**
   * Defines a comment's suffix with which will be started suppression comment.
   */
  public static final String COMMENT_SUPPR_COMMENT_SUFFIX = "comment.suffix";

  /**
   * Defines a flag which permit to apply suppression algorithm only to code in
   * the block where comment was found.
   */
  public static final String COMMENT_SUPPR_BLOCK_ONLY = "block.only";

  /**
   * Defines folder with local suppression properties files.
   */
  public static final String SUPPRESSION_LOCAL_DIR = "suppression.local.dir";
  
}
