package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGClasspath;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A class of a classpath entry (jar or jmod).
 */
@Entity
@Table( name = "G_CLASSPATH" )
public class GClasspath implements IGEntity, IGClasspath {

  /**
   * Unlike GAnnotationMarker, Hibernate generates this id when the entity is saved.
   */
  @Id
  @GeneratedValue
  @Column( name = "ID" )
  private Long _id;

  @Column( name = "PATH" )
  private String _path;

  @Column( name = "LOCAL_PATH" )
  private String _localPath;

  @Column( name = "QUALIFIED_NAME" )
  private String _qualifiedName;

  /**
   * JPA needs this public no-argument constructor to build loaded entities.
   */
  public GClasspath() {
  }

  @Override
  public Long getId() {
    return _id;
  }

  public void setId( Long id ) {
    _id = id;
  }

  @Override
  public String getPath() {
    return _path;
  }

  public void setPath( String path ) {
    _path = path;
  }

  @Override
  public String getLocalPath() {
    return _localPath;
  }

  public void setLocalPath( String localPath ) {
    _localPath = localPath;
  }

  @Override
  public String getQualifiedName() {
    return _qualifiedName;
  }

  public void setQualifiedName( String qualifiedName ) {
    _qualifiedName = qualifiedName;
  }
}
