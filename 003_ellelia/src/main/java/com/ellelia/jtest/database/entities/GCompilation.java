package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.api.entities.IGProject;
import com.ellelia.jtest.database.api.entities.IGType;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A compilation unit (source file) with its footprint: modification time and structure hash.
 */
@Entity
@Table( name = "G_COMPILATION" )
public class GCompilation implements IGEntity, IGCompilation {

  /**
   * There is no generated value, so the id must be set before persisting. GCompilationFactory
   * copies it from GCompilationIdentifier.
   */
  @Id
  @Column( name = "ID" )
  private Long _id;

  /**
   * This column is unique, so two units with the same identifier cannot both be stored.
   */
  @Column( name = "IDENTIFIER", unique = true )
  private String _identifier;

  @Column( name = "FILE_NAME" )
  private String _fileName;

  @Column( name = "TIME_STAMP" )
  private long _timeStamp;

  @Column( name = "CLASS_HASH" )
  private long _classHash;

  @Column( name = "PACKAGE_NAME" )
  private String _packageName;

  @ManyToOne
  private GProject _project;

  /**
   * This is the inverse side of GType._compilation. Adding a type here does not store the link;
   * only setting the type's compilation does.
   */
  @OneToMany( mappedBy = "_compilation", targetEntity = GType.class )
  private Set<IGType> _types = new HashSet<IGType>();

  public GCompilation() {
  }

  @Override
  public Long getId() {
    return _id;
  }

  public void setId( Long id ) {
    _id = id;
  }

  public String getIdentifier() {
    return _identifier;
  }

  public void setIdentifier( String identifier ) {
    _identifier = identifier;
  }

  public String getFileName() {
    return _fileName;
  }

  public void setFileName( String fileName ) {
    _fileName = fileName;
  }

  public long getTimeStamp() {
    return _timeStamp;
  }

  public void setTimeStamp( long timeStamp ) {
    _timeStamp = timeStamp;
  }

  public long getClassHash() {
    return _classHash;
  }

  public void setClassHash( long classHash ) {
    _classHash = classHash;
  }

  public String getPackageName() {
    return _packageName;
  }

  public void setPackageName( String packageName ) {
    _packageName = packageName;
  }

  @Override
  public IGProject getProject() {
    return _project;
  }

  public void setProject( GProject project ) {
    _project = project;
  }

  /**
   * Returns the live set, not a copy, so changes go straight into the entity.
   */
  public Set<IGType> getTypes() {
    return _types;
  }
}
