package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.api.entities.IGFieldUsage;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A usage of a field.
 */
@Entity
@Table( name = "G_FIELD_USAGE" )
public class GFieldUsage implements IGEntity, IGFieldUsage {

  /**
   * Generated on persist, so callers need not assign it.
   */
  @Id
  @GeneratedValue
  @Column( name = "ID" )
  private Long _id;

  @Column( name = "FIELD_QID" )
  private String _fieldQId;

  @Column( name = "QUALIFIED_NAME_OF_INSTANCE" )
  private String _qualifiedNameOfInstance;

  /**
   * This is a plain id column, not an association, so the database does not check that it refers
   * to a stored row.
   */
  @Column( name = "USED_IN_TYPE" )
  private Long _usedInType;

  /**
   * Many usages can share one compilation. The foreign key lives in this table.
   */
  @ManyToOne( targetEntity = GCompilation.class )
  private IGCompilation _enclosingCompilation;

  @Column( name = "ENCLOSED_BY_CONSTRUCTOR" )
  private String _enclosedByConstructor;

  @Column( name = "ENCLOSED_BY_INITIALIZER" )
  private boolean _enclosedByInitializer;

  @Column( name = "ENCLOSED_BY_STATIC_INITIALIZER" )
  private boolean _enclosedByStaticInitializer;

  @Column( name = "READ_ACCESS" )
  private boolean _readAccess;

  public GFieldUsage() {
  }

  @Override
  public Long getId() {
    return _id;
  }

  public void setId( Long id ) {
    _id = id;
  }

  @Override
  public String getFieldQId() {
    return _fieldQId;
  }

  public void setFieldQId( String fieldQId ) {
    _fieldQId = fieldQId;
  }

  public String getQualifiedNameOfInstance() {
    return _qualifiedNameOfInstance;
  }

  public void setQualifiedNameOfInstance( String qualifiedNameOfInstance ) {
    _qualifiedNameOfInstance = qualifiedNameOfInstance;
  }

  public Long getUsedInType() {
    return _usedInType;
  }

  public void setUsedInType( Long usedInType ) {
    _usedInType = usedInType;
  }

  public IGCompilation getEnclosingCompilation() {
    return _enclosingCompilation;
  }

  public void setEnclosingCompilation( IGCompilation enclosingCompilation ) {
    _enclosingCompilation = enclosingCompilation;
  }

  public String getEnclosedByConstructor() {
    return _enclosedByConstructor;
  }

  public void setEnclosedByConstructor( String enclosedByConstructor ) {
    _enclosedByConstructor = enclosedByConstructor;
  }

  public boolean isEnclosedByInitializer() {
    return _enclosedByInitializer;
  }

  /**
   * Despite its name, this stores the value. JPA reads the annotated fields, so the names of these
   * setters do not affect the mapping.
   */
  public void isEnclosedByInitializer( boolean enclosedByInitializer ) {
    _enclosedByInitializer = enclosedByInitializer;
  }

  public boolean isEnclosedByStaticInitializer() {
    return _enclosedByStaticInitializer;
  }

  public void isEnclosedByStaticInitializer( boolean enclosedByStaticInitializer ) {
    _enclosedByStaticInitializer = enclosedByStaticInitializer;
  }

  public boolean isReadAccess() {
    return _readAccess;
  }

  public void isReadAccess( boolean readAccess ) {
    _readAccess = readAccess;
  }
}
