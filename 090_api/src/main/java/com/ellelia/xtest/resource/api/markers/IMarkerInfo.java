/*
 * Describes a marker's data: its type, resource, severity, source range, message and named string
 * attributes. Severity is an int taken from the constants below.
 */
package com.ellelia.xtest.resource.api.markers;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.ResourceException;

import java.util.Set;

public interface IMarkerInfo {

  MarkerType getType();

  IResource getResource();

  int getSeverity() throws ResourceException;

  ISourceRange getSourceRange() throws ResourceException;

  String getMessage() throws ResourceException;

  void addAttribute( String sName,
                     String sValue )
    throws ResourceException;

  Set<String> getAttributeNames() throws ResourceException;

  String getAttribute( String sName ) throws ResourceException;

  /**
   * Severity values rise from info at 0, through warning at 1, to error at 2.
   */
  public static final int SEVERITY_INFO = 0;
  public static final int SEVERITY_WARNING = 1;
  public static final int SEVERITY_ERROR = 2;
}
