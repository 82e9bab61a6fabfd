/*
 * Read-only view of a report session's data, such as its start time, tag, build id, branch, user,
 * configuration, controller details and authors, plus flags for command-line mode, partial reports
 * and whether any violation exists.
 */
package com.ellelia.xtest.reports;

public interface ISessionData{

  boolean isCLIMode();

  long getSessionStartTime();

  String getSessionTag();

  String getBuildId();

  String getScontrolBranch();

  String getProjectModule();

  String getUser();

  String getGoalRefReport();

  String getExecutionEnvironment();

  boolean isPatrialReport();

  String getConfigName();

  String getConfigUrl();

  String getProject();
  
  String getControllerId();
  
  String getControllerName();
  
  String getControllerDisplayName();
  
  String getControllerVersion();
  
  boolean containsAnyViolation();
  
  String[] getAuthors();
  
  String getAuthorId(String authorName);
}
