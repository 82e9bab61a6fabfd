package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGAnnotationMarker;
import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.api.entities.IGField;
import com.ellelia.jtest.database.api.entities.IGInheritance;
import com.ellelia.jtest.database.api.entities.IGMethod;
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
 * A type: declared in a tested compilation unit, or outside (a type of the classpath used by the
 * tested types).
 */
@Entity
@Table( name = "G_TYPE" )
public class GType implements IGEntity, IGType {

  /**
   * Not generated. GTypeFactory copies the id from GIdentifier, and it must be set before
   * persisting.
   */
  @Id
  @Column( name = "ID" )
  private Long _id;

  /**
   * This column is unique, so an identifier matches at most one type. Qualified names carry no
   * such constraint.
   */
  @Column( name = "IDENTIFIER", unique = true )
  private String _identifier;

  @Column( name = "KIND" )
  private String _kind;

  @Column( name = "PACKAGE_NAME" )
  private String _packageName;

  @Column( name = "QUALIFIED_NAME" )
  private String _qualifiedName;

  @Column( name = "IS_LOCAL" )
  private boolean _local;

  @Column( name = "IS_INTERFACE" )
  private boolean _interface;

  @Column( name = "IS_NESTED" )
  private boolean _nested;

  /**
   * Kept as one int and stored unchanged. This class does not interpret it.
   */
  @Column( name = "MODIFIERS" )
  private int _modifiers;

  /**
   * GTypeFactory never sets this, so new types start as not outside.
   */
  @Column( name = "IS_OUTSIDE" )
  private boolean _outside;

  /**
   * Owning side of GCompilation._types. This link is what stores which unit declares the type.
   */
  @ManyToOne( targetEntity = GCompilation.class )
  private IGCompilation _compilation;

  /**
   * These sets are inverse sides. The links are stored by each method, field and marker through
   * its own type, not by adding to these sets.
   */
  @OneToMany( mappedBy = "_type", targetEntity = GMethod.class )
  private Set<IGMethod> _methods = new HashSet<IGMethod>();

  @OneToMany( mappedBy = "_type", targetEntity = GField.class )
  private Set<IGField> _fields = new HashSet<IGField>();

  @OneToMany( mappedBy = "_type", targetEntity = GAnnotationMarker.class )
  private Set<IGAnnotationMarker> _annotationMarkers = new HashSet<IGAnnotationMarker>();

  /**
   * Holds the inheritance rows where this type is the child, so each entry's parent is a supertype
   * of this type.
   */
  @OneToMany( mappedBy = "_child", targetEntity = GInheritance.class )
  private Set<IGInheritance> _parents = new HashSet<IGInheritance>();

  /**
   * Holds the inheritance rows where this type is the parent.
   */
  @OneToMany( mappedBy = "_parent", targetEntity = GInheritance.class )
  private Set<IGInheritance> _children = new HashSet<IGInheritance>();

  public GType() {
  }

  @Override
  public Long getId() {
    return _id;
  }

  public void setId( Long id ) {
    _id = id;
  }

  @Override
  public String getIdentifier() {
    return _identifier;
  }

  public void setIdentifier( String identifier ) {
    _identifier = identifier;
  }

  @Override
  public String getKind() {
    return _kind;
  }

  public void setKind( String kind ) {
    _kind = kind;
  }

  @Override
  public String getPackageName() {
    return _packageName;
  }

  public void setPackageName( String packageName ) {
    _packageName = packageName;
  }

  @Override
  public String getQualifiedName() {
    return _qualifiedName;
  }

  public void setQualifiedName( String qualifiedName ) {
    _qualifiedName = qualifiedName;
  }

  public boolean isLocal() {
    return _local;
  }

  public void setLocal( boolean local ) {
    _local = local;
  }

  @Override
  public boolean isInterface() {
    return _interface;
  }

  public void setInterface( boolean bInterface ) {
    _interface = bInterface;
  }

  public boolean isNested() {
    return _nested;
  }

  public void setNested( boolean nested ) {
    _nested = nested;
  }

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
  public IGCompilation getCompilation() {
    return _compilation;
  }

  public void setCompilation( IGCompilation compilation ) {
    _compilation = compilation;
  }

  /**
   * Returns the live set, not a copy.
   */
  @Override
  public Set<IGMethod> getMethods() {
    return _methods;
  }

  public Set<IGField> getFields() {
    return _fields;
  }

  public Set<IGAnnotationMarker> getAnnotationMarkers() {
    return _annotationMarkers;
  }

  @Override
  public Set<IGInheritance> getParents() {
    return _parents;
  }

  @Override
  public Set<IGInheritance> getChildren() {
    return _children;
  }
}
