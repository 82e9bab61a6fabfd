package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGInheritance;
import com.ellelia.jtest.database.api.entities.IGType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Inheritance of two types: the child extends or implements the parent.
 */
@Entity
@Table( name = "G_INHERITANCE" )
public class GInheritance implements IGEntity, IGInheritance {

  /**
   * Generated on persist, with one row for each parent and child link.
   */
  @Id
  @GeneratedValue
  @Column( name = "ID" )
  private Long _id;

  /**
   * Owning side of GType._children. The parent's children set is filled from this link.
   */
  @ManyToOne( targetEntity = GType.class )
  private IGType _parent;

  /**
   * Owning side of GType._parents. Setting both ends in this entity is what stores the link.
   */
  @ManyToOne( targetEntity = GType.class )
  private IGType _child;

  @Column( name = "TYPE_INHERITANCE" )
  private String _typeInheritance;

  public GInheritance() {
  }

  @Override
  public Long getId() {
    return _id;
  }

  public void setId( Long id ) {
    _id = id;
  }

  @Override
  public IGType getParent() {
    return _parent;
  }

  public void setParent( IGType parent ) {
    _parent = parent;
  }

  @Override
  public IGType getChild() {
    return _child;
  }

  public void setChild( IGType child ) {
    _child = child;
  }

  public String getTypeInheritance() {
    return _typeInheritance;
  }

  public void setTypeInheritance( String typeInheritance ) {
    _typeInheritance = typeInheritance;
  }
}
