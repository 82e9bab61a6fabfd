package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGField;
import com.ellelia.jtest.database.api.entities.IGType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A field or an enum constant of a type.
 */
@Entity
@Table( name = "G_FIELD" )
public class GField implements IGEntity, IGField {

  /**
   * Not generated. The id is copied from GIdentifier and must be set before persisting.
   */
  @Id
  @Column( name = "ID" )
  private Long _id;

  /**
   * Not declared unique here, unlike the identifier of GType.
   */
  @Column( name = "IDENTIFIER" )
  private String _identifier;

  @Column( name = "NAME" )
  private String _name;

  @Column( name = "TYPE_NAME" )
  private String _typeName;

  @Column( name = "FIELD_KIND" )
  private String _fieldKind;

  /**
   * GFieldFactory never sets this, so new fields start as false.
   */
  @Column( name = "IS_OUTSIDE" )
  private boolean _outside;

  /**
   * Owning side of GType._fields. The declaring type's field set is filled from this link.
   */
  @ManyToOne( targetEntity = GType.class )
  private IGType _type;

  public GField() {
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

  @Override
  public String getName() {
    return _name;
  }

  public void setName( String name ) {
    _name = name;
  }

  public String getTypeName() {
    return _typeName;
  }

  public void setTypeName( String typeName ) {
    _typeName = typeName;
  }

  public String getFieldKind() {
    return _fieldKind;
  }

  public void setFieldKind( String fieldKind ) {
    _fieldKind = fieldKind;
  }

  public boolean isOutside() {
    return _outside;
  }

  public void setOutside( boolean outside ) {
    _outside = outside;
  }

  @Override
  public IGType getType() {
    return _type;
  }

  public void setType( IGType type ) {
    _type = type;
  }
}
