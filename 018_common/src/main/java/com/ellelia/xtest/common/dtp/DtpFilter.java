package com.ellelia.xtest.common.dtp;

/**
 * Filter defined on the report server for a project.
 */
public class DtpFilter {

  private final String _sName;
  private final boolean _bDefaultForProject;

  /**
   * The default flag is fixed once the filter is built.
   */
  public DtpFilter( String sName, boolean bDefaultForProject ) {
    _sName = sName;
    _bDefaultForProject = bDefaultForProject;
  }

  public String getName() {
    return _sName;
  }

  /** @return whether this is the default filter of the project */
  public boolean getIsDefaultForProject() {
    return _bDefaultForProject;
  }

  @Override
  public String toString() {
    // Only the name is shown, so two filters with the same name print alike.
    return _sName;
  }
}
