/*
 * Read-only view of a report entry's identity and the values derived from its id.
 */
package com.ellelia.jtest.tiacmd.dto;

public interface IData
{
  String getLocRef();
  String getId();
  String getName();
  String getProject();
  String getMethodName();
  String getFullyQualifiedName();
  String getClassName();

  boolean isFullyInitialized();
}
