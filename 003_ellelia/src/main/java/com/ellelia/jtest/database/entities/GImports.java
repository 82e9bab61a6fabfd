package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGItem;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An import of a compilation unit, one per top level type of the unit.
 */
@Entity
@Table( name = "G_IMPORTS" )
public class GImports implements IGEntity, IGItem {

  /**
   * Not generated. The id is copied from GIdentifier and must be set before persisting.
   */
  @Id
  @Column( name = "ID" )
  private Long _id;

  /**
   * This is the text id from GIdentifier.getTypeId(). It is not declared unique, so several rows
   * may share it.
   */
  @Column( name = "IDENTIFIER" )
  private String _identifier;

  @Column( name = "CLASS_NAME" )
  private String _className;

  @Column( name = "IMPORT_NAME" )
  private String _importName;

  public GImports() {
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

  public String getClassName() {
    return _className;
  }

  public void setClassName( String className ) {
    _className = className;
  }

  public String getImportName() {
    return _importName;
  }

  public void setImportName( String importName ) {
    _importName = importName;
  }
}
