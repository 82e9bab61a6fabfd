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
 * A usage of a type.
 */
@Entity
@Table( name = "G_TYPE_USAGE" )
public class GTypeUsage implements IGEntity, IGItem {

  /**
   * Generated on persist. GTypeUsageFactory leaves it unset.
   */
  @Id
  @GeneratedValue
  @Column( name = "ID" )
  private Long _id;

  @Column( name = "QUALIFIED_NAME" )
  private String _qualifiedName;

  /**
   * Many usages can share one compilation. The foreign key lives in this table.
   */
  @ManyToOne( targetEntity = GCompilation.class )
  private IGCompilation _enclosingCompilation;

  /**
   * This is a plain id column, not an association, so the database does not check it.
   */
  @Column( name = "USED_IN_TYPE" )
  private Long _usedInType;

  public GTypeUsage() {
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

  public IGCompilation getEnclosingCompilation() {
    return _enclosingCompilation;
  }

  public void setEnclosingCompilation( IGCompilation enclosingCompilation ) {
    _enclosingCompilation = enclosingCompilation;
  }

  public Long getUsedInType() {
    return _usedInType;
  }

  public void setUsedInType( Long usedInType ) {
    _usedInType = usedInType;
  }
}
