package com.ellelia.jtest.database.factories;

import com.ellelia.jtest.database.entities.GProject;

/**
 * Creates projects.
 */
public final class GProjectFactory {

  private GProjectFactory() {}

  /**
   * Neither value is checked.
   */
  public static GProject newInstance( String projectId, String projectName ) {
    return new GProject( projectId, projectName );
  }
}
