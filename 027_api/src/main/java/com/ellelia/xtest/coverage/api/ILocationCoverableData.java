package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.common.api.ISourceRange;

import java.util.List;

/**
 * The coverables of one location with their source ranges.
 */
public interface ILocationCoverableData {

  /**
   * Returns the coverable of the whole location.
   */
  public ILocationCoverable getRootCoverable();

  /**
   * Returns the children of a coverable of this location.
   */
  public List<ILocationCoverable> getCoverableChildren( ILocationCoverable parent );

  /**
   * Returns the source ranges of a coverable.
   * 
   * @param coverable the coverable
   * @param bIncludeChildren whether the ranges of its children are included
   */
  public List<ISourceRange> getSourceRanges( ILocationCoverable coverable, boolean bIncludeChildren );

  /**
   * Returns the source ranges of the coverable of the item with the given id.
   * 
   * @param sCoverableItemId the item id
   * @param bIncludeChildren whether the ranges of its children are included
   */
  public List<ISourceRange> getSourceRanges( String sCoverableItemId, boolean bIncludeChildren );

}
