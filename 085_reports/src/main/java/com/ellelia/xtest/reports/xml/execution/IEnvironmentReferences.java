package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.results.api.IEnvironment;

/**
 * Interface for classes that store reference information about environment data and generate references for environment
 * objects.
 */
public interface IEnvironmentReferences
{

  /**
   * Generates and stores reference information for an environment object.
   * @return the reference id for the environment object
   */
  String getReferenceId( IEnvironment environment );

  /**
   * Returns <code>true</code> if the given environment information was previously obtained from
   * <code>getReferenceId()</code>.
   */
  boolean hasEnvironment( IEnvironment environment );

}
