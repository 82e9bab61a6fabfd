package com.ellelia.xtest.reports;

/**
 * Session data interface used for creating report.
 *
 */
public interface ISessionData {
  /**
   * Returns flag indicating CLI mode.
   */
  public boolean isCLIMode();

  /**
   * Returns session start time in milliseconds.
   */
  public long getSessionStartTime();

  /**
   * Returns session tag string.
   */
  public String getSessionTag();

  /**
   * Returns build id.
   */
  public String getBuildId();

  /**
   * Returns source control branch name.
   */
  public String getScontrolBranch();

  /**
   * Returns project/module name.
   */
  public String getProjectModule();

  /**
   * Returns user name.
   */
  public String getUser();

  /**
   * Returns suffix of execution environment name if set.
   */
  public String getExecutionEnvironment();

  /**Returns flag indicating whether partial report is created.*/
  public boolean isPatrialReport();

  /**Returns configuration name.*/
  public String getConfigName();

  /**Returns configuration URL.*/
  public String getConfigUrl();

  /** Returns project name. */
  public String getProject();

  /** Returns controller id.*/
  public String getControllerId();

  /**Returns controller name.*/
  public String getControllerName();

  /**Returns controller description.*/
  public String getControllerDisplayName();

  /**Returns controller version.*/
  public String getControllerVersion();

  /**Returns whether any violations have been reported.*/
  public boolean containsAnyViolation();

  /** Returns the list of authors that have introduced modifications that cause violations to appear. */
  public String[] getAuthors();

  /**
   * Returns author id for the specified user name.
   * 
   * @param authorName the user name
   * @return author id or <code>null</code> if none.
   */
  public String getAuthorId(String authorName);
}
