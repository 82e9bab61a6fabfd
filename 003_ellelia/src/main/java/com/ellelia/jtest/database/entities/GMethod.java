package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGMethod;
import com.ellelia.jtest.database.api.entities.IGType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A method or constructor of a type.
 */
@Entity
@Table( name = "G_METHOD" )
public class GMethod implements IGEntity, IGMethod {

  /**
   * Not generated. The id is copied from GIdentifier and must be set before persisting.
   */
  @Id
  @Column( name = "ID" )
  private Long _id;

  @Column( name = "IDENTIFIER" )
  private String _identifier;

  /**
   * These constructor flags are independent columns, and nothing in this class ties one to the
   * other.
   */
  @Column( name = "IS_CONSTRUCTOR" )
  private boolean _constructor;

  @Column( name = "IS_DEFAULT_CONSTRUCTOR" )
  private boolean _defaultConstructor;

  @Column( name = "IS_GENERIC" )
  private boolean _genericMethod;

  @Column( name = "SIGNATURE" )
  private String _signature;

  @Column( name = "NAME" )
  private String _name;

  @Column( name = "PARAMETERS" )
  private String _parameters;

  /**
   * Kept as one int and stored unchanged. This class does not interpret it.
   */
  @Column( name = "MODIFIERS" )
  private int _modifiers;

  /**
   * GMethodFactory never sets this, so new methods start as false.
   */
  @Column( name = "IS_OUTSIDE" )
  private boolean _outside;

  /**
   * Owning side of GType._methods. Adding a method to that set alone does not store the link.
   */
  @ManyToOne( targetEntity = GType.class )
  private IGType _type;

  public GMethod() {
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
  public boolean isConstructor() {
    return _constructor;
  }

  public void setConstructor( boolean constructor ) {
    _constructor = constructor;
  }

  public boolean isDefaultConstructor() {
    return _defaultConstructor;
  }

  public void setDefaultConstructor( boolean defaultConstructor ) {
    _defaultConstructor = defaultConstructor;
  }

  @Override
  public boolean isGenericMethod() {
    return _genericMethod;
  }

  public void setGenericMethod( boolean genericMethod ) {
    _genericMethod = genericMethod;
  }

  @Override
  public String getSignature() {
    return _signature;
  }

  public void setSignature( String signature ) {
    _signature = signature;
  }

  @Override
  public String getName() {
    return _name;
  }

  public void setName( String name ) {
    _name = name;
  }

  @Override
  public String getParameters() {
    return _parameters;
  }

  public void setParameters( String parameters ) {
    _parameters = parameters;
  }

  @Override
  public int getModifiers() {
    return _modifiers;
  }

  public void setModifiers( int modifiers ) {
    _modifiers = modifiers;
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
