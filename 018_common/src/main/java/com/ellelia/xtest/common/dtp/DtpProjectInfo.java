package com.ellelia.xtest.common.dtp;

/**
 * Project defined on the report server: its name and id.
 */
public class DtpProjectInfo {

  private final String _sName;
  private final int _projectId;

  /**
   * toString gives only the name, so the id never shows in lists.
   */
  public DtpProjectInfo( String sName, int projectId ) {
    _sName = sName;
    _projectId = projectId;
  }

  public String getName() {
    return _sName;
  }

  public int getProjectId() {
    return _projectId;
  }

  @Override
  public String toString() {
    return _sName;
  }
}
