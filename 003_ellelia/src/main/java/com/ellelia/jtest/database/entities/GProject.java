package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGProject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A tested project.
 */
@Entity
@Table( name = "G_PROJECT" )
public class GProject implements IGEntity, IGProject {

  /**
   * The text project id is the primary key. It can only be set through the constructor, since
   * there are no setters.
   */
  @Id
  @Column( name = "PROJECT_ID" )
  private String _projectId;

  @Column( name = "PROJECT_NAME" )
  private String _projectName;

  /**
   * JPA needs this constructor to load rows.
   */
  public GProject() {
  }

  public GProject( String projectId, String projectName ) {
    _projectId = projectId;
    _projectName = projectName;
  }

  @Override
  public String getProjectId() {
    return _projectId;
  }

  @Override
  public String getProjectName() {
    return _projectName;
  }
}
