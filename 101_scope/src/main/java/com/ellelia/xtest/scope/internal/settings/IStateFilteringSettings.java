package com.ellelia.xtest.scope.internal.settings;

/**
 * Interface for accessing settings related to the state filtering
 */
public interface IStateFilteringSettings {

  /**
   * @return the changed files preference.
   * @see EChangedFilesPreference
   */
  public EChangedFilesPreference getChangedFilesPreference();
  
  /**
   * @return the changed lines preference.
   * @see EChangedLinesPreference
   */
  public EChangedLinesPreference getChangedLinesPreference();

  /**
   * Returns the date in milliseconds for the 'Modified since' condition to work.
   * @return value in milliseconds.
   */
  public long getModifiedSinceTime();
  
  /**
   * @return <code>true</code> if the 'Modified before' condition is enabled.
   */
  public boolean isModifiedBeforeEnabled();
  
  /**
   * Returns the date for the 'Modified before' condition to work.
   * @return value in milliseconds.
   */
  public long getModifiedBeforeTime();

  /**
   * Returns the days backwards from 'now' used for the 'Rolling' modification condition.
   */
  public int getRollingCutoffDays();

  /**
   * Value for the 'Check User Files' property.
   */
  public boolean isCheckOnlyUserFiles();
  
  /**
   * Value for the 'Do not check files rejected by user' property.
   */
  public boolean isDoNotCheckRejectedUserFiles();
  
  /**
   * Value for the 'Check only user lines' property.
   */
  public boolean isCheckOnlyUserLines();

  /**
   * Returns a collection of user names values.
   * @return array with values
   */
  public String[] getUserNamesToCheck();

  /**
   * @return <code>true</code> if the default integration stream is used.
   */
  public boolean isUseDefaultIntegrationStream();

  /**
   * @return branch name to compare with files from current working copy for 'Modified between branches' condition.
   * @see EChangedFilesPreference#CHECK_FILES_MODIFIED_BETWEEN_BRANCHES
   */
  public String getBranchName();

  /**
   * The changed files preference.
   */
  public enum EChangedFilesPreference {
    /** Checks all files */
    CHECK_ALL_FILES,
    /** Checks files modified since date */
    CHECK_FILES_MODIFIED_SINCE,
    /** Checks files modified in the last N days */
    CHECK_FILES_ROLLING,
    /** Checks files changed locally */
    CHECK_LOCALLY_MODIFIED_FILES,
    /** Checks files modified between branches */
    CHECK_FILES_MODIFIED_BETWEEN_BRANCHES
  }
  
  /**
   * The changed lines preference.
   */
  public enum EChangedLinesPreference {
    /** Checks all lines */
    CHECK_ALL_LINES,
    /** Checks lines modified since date */
    CHECK_LINES_MODIFIED_SINCE,
    /** Checks lines modified in the last N days */
    CHECK_LINES_ROLLING,
    /** Checks lines changed locally */
    CHECK_LOCALLY_MODIFIED_LINES
  }
  
}
