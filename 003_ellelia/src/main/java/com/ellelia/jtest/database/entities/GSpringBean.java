package com.ellelia.jtest.database.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A bean of a Spring XML configuration.
 */
@Entity
@Table( name = "G_SPRING_BEAN" )
public class GSpringBean implements IGEntity {

  /**
   * Generated on persist.
   */
  @Id
  @GeneratedValue
  @Column( name = "ID" )
  private Long _id;

  /**
   * This is plain text, not a link to GProject, so the database does not check it against
   * G_PROJECT.
   */
  @Column( name = "PROJECT_ID" )
  private String _projectId;

  @Column( name = "BEAN_ID" )
  private String _beanId;

  @Column( name = "CLASS_NAME" )
  private String _className;

  @Column( name = "FILE_PATH" )
  private String _filePath;

  public GSpringBean() {
  }

  public Long getId() {
    return _id;
  }

  public void setId( Long id ) {
    _id = id;
  }

  public String getProjectId() {
    return _projectId;
  }

  public void setProjectId( String projectId ) {
    _projectId = projectId;
  }

  public String getBeanId() {
    return _beanId;
  }

  public void setBeanId( String beanId ) {
    _beanId = beanId;
  }

  public String getClassName() {
    return _className;
  }

  public void setClassName( String className ) {
    _className = className;
  }

  public String getFilePath() {
    return _filePath;
  }

  public void setFilePath( String filePath ) {
    _filePath = filePath;
  }
}
