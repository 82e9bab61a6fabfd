package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.api.entities.IGItem;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A usage (invocation) of a method.
 */
@Entity
@Table( name = "G_METHOD_USAGE" )
public class GMethodUsage implements IGEntity, IGItem {

  /**
   * Generated on persist.
   */
  @Id
  @GeneratedValue
  @Column( name = "ID" )
  private Long _id;

  @Column( name = "QUALIFIED_NAME" )
  private String _qualifiedName;

  @Column( name = "QUALIFIED_NAME_OF_INSTANCE" )
  private String _qualifiedNameOfInstance;

  /**
   * This is a plain id column, not an association, so the database does not check it against
   * G_TYPE.
   */
  @Column( name = "USED_IN_TYPE" )
  private Long _usedInType;

  /**
   * Many usages can share one compilation. The foreign key lives in this table.
   */
  @ManyToOne( targetEntity = GCompilation.class )
  private IGCompilation _enclosingCompilation;

  /**
   * Kept as text, so it is not linked to any stored GMethod row.
   */
  @Column( name = "ENCLOSING_METHOD" )
  private String _enclosingMethod;

  public GMethodUsage() {
  }

  @Override
  public Long getId() {
    return _id;
  }

  public void setId( Long id ) {
    _id = id;
  }

  public String getQualifiedName() {
    return _qualifiedName;
  }

  public void setQualifiedName( String qualifiedName ) {
    _qualifiedName = qualifiedName;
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

  public String getEnclosingMethod() {
    return _enclosingMethod;
  }

  public void setEnclosingMethod( String enclosingMethod ) {
    _enclosingMethod = enclosingMethod;
  }
}
