package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGAnnotationMarker;
import com.ellelia.jtest.database.api.entities.IGType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An annotation of a type.
 */
@Entity
@Table( name = "G_ANNOTATION_MARKER" )
public class GAnnotationMarker implements IGEntity, IGAnnotationMarker {

  @Id
  @Column( name = "ID" )
  private Long _id;

  @Column( name = "IDENTIFIER" )
  private String _identifier;

  @Column( name = "NAME" )
  private String _name;

  @Column( name = "IS_OUTSIDE" )
  private boolean _outside;

  /**
   * targetEntity is needed because the field's declared type is an interface, which JPA cannot map
   * by itself.
   */
  @ManyToOne( targetEntity = GType.class )
  private IGType _type;

  /**
   * JPA needs this public no-argument constructor to build loaded entities.
   */
  public GAnnotationMarker() {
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
