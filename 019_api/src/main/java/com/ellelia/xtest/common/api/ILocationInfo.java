package com.ellelia.xtest.common.api;

/**
 * Location known to the locations references, with its attributes.
 */
public interface ILocationInfo extends ILocationDescriptor
{
  /** @return value of the location attribute or <code>null</code> if not set */
  String getAttribute( String sName );
}
