package com.ellelia.jtest.database.api.entities;

/**
 * A project of the globals database.
 */
public interface IGProject {

  /**
   * Not an IGItem, so this interface exposes no database id; the project id identifies it.
   */
  String getProjectId();

  String getProjectName();
}
