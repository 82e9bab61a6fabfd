/*
 * Minimal IGCompilation that carries only an id and an identifier; every other getter throws
 * UnsupportedOperationException, so it may be handed only to code that reads getId or
 * getIdentifier.
 */
package com.ellelia.jtest.globals.analyzer.agents;

import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.api.entities.IGProject;
import com.ellelia.jtest.database.api.entities.IGType;

import java.util.Set;

class DummyGCompilation implements IGCompilation {
  private long _id;
  private String _identifier;

  DummyGCompilation(long id, String identifier) {
    _id = id;
    _identifier = identifier;
  }

  public long getClassHash() {
    throw new UnsupportedOperationException();
  }

  public String getFileName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Long getId() {
    // The primitive id is boxed here, so the result is never null.
    return _id;
  }

  public String getIdentifier() {
    return _identifier;
  }

  public String getPackageName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IGProject getProject() {
    throw new UnsupportedOperationException();
  }

  public long getTimeStamp() {
    throw new UnsupportedOperationException();
  }

  public Set<IGType> getTypes() {
    throw new UnsupportedOperationException();
  }
}
