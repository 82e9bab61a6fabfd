package com.ellelia.xtest.results.xapi.handlers;

import com.ellelia.xtest.common.UObject;

/**
 * Project of the results: its id and name.
 */
public class Project {

  /** Project of results whose project is not known. */
  public static final Project UNKNOWN = new Project( "unknown", "unknown" ); //$NON-NLS-1$ //$NON-NLS-2$

  private final String _sId;
  private final String _sName;

  public Project( String sId, String sName ) {
    _sId = sId;
    _sName = sName;
  }

  public String getId() {
    return _sId;
  }

  public String getName() {
    return _sName;
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof Project) ) {
      return false;
    }
    Project project = (Project)obj;
    // Both id and name must match. Two projects with the same id but different names are not
    // equal.
    return UObject.equals( _sId, project._sId ) && UObject.equals( _sName, project._sName );
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal projects hash alike.
    return 31 * UObject.hashCode( _sId ) + UObject.hashCode( _sName );
  }

  @Override
  public String toString() {
    return _sName + " (" + _sId + ")"; //$NON-NLS-1$ //$NON-NLS-2$
  }

}
