package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.common.api.ILocationDescriptor;

import java.util.List;

/**
 * Gives the tree of coverables of a coverage session.
 */
public interface ICoverableStructureHandler {

  /**
   * Returns the top coverables.
   */
  public List<ICoverable> getRootCoverables();

  /**
   * Returns the children of a coverable, or <code>null</code> if the coverable is not known.
   */
  public List<ICoverable> getCoverableChildren( ICoverable parent );

  /**
   * Returns the parent of a coverable, or <code>null</code>.
   */
  public ICoverable getCoverableParent( ICoverable coverable );

  /**
   * Returns the coverable of a location, or <code>null</code>.
   */
  public ILocationCoverable getCoverable( ILocationDescriptor location );

  /**
   * Returns the coverable data of a location, or <code>null</code>.
   */
  public ILocationCoverableData getCoverableData( ILocationDescriptor location );

}
