/*
 * Minimal IGType holding just an id, an identifier and a kind string. getId, getIdentifier and
 * getKind return the stored values unchanged; each other accessor, including the collection
 * getters, throws UnsupportedOperationException, so an instance can stand only where callers limit
 * themselves to those three reads.
 */
package com.ellelia.jtest.globals.analyzer.agents;

import com.ellelia.jtest.database.api.entities.IGAnnotationMarker;
import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.api.entities.IGField;
import com.ellelia.jtest.database.api.entities.IGInheritance;
import com.ellelia.jtest.database.api.entities.IGMethod;
import com.ellelia.jtest.database.api.entities.IGType;

import java.util.Set;

class DummyGType implements IGType {
  private Long _id;
  private String _identifier;
  private String _kind;

  /**
   * No argument is checked; the id is a boxed Long and may be null, in which case getId returns
   * null.
   */
  DummyGType(Long id, String identifier, String kind) {
    _id = id;
    _identifier = identifier;
    _kind = kind;
  }

  @Override
  public Set<IGInheritance> getChildren() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IGCompilation getCompilation() {
    throw new UnsupportedOperationException();
  }

  public Set<IGField> getFields() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Long getId() {
    return _id;
  }

  @Override
  public String getIdentifier() {
    return _identifier;
  }

  @Override
  public String getKind() {
    // The kind is returned exactly as passed in; this class attaches no meaning to its value.
    return _kind;
  }

  public IGMethod getMethod(String sMethodName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<IGMethod> getMethods() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPackageName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<IGInheritance> getParents() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getQualifiedName() {
    throw new UnsupportedOperationException();
  }

  public boolean isLocal() {
    throw new UnsupportedOperationException();
  }

  public boolean isOutside() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isInterface() {
    throw new UnsupportedOperationException();
  }

  public Set<IGAnnotationMarker> getAnnotationMarkers() {
    throw new UnsupportedOperationException();
  }

  public boolean isNested() {
    throw new UnsupportedOperationException();
  }

  public Integer getModifiers() {
    throw new UnsupportedOperationException();
  }

}
