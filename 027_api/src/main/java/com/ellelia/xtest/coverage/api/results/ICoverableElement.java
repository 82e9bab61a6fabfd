package com.ellelia.xtest.coverage.api.results;

import com.ellelia.xtest.common.api.ISourceRange;

import java.util.List;

/**
 * An element counted by a coverage type (a line, a decision outcome ...).
 */
public interface ICoverableElement {

  /**
   * Returns the id of the element.
   */
  public String getId();

  /**
   * Returns the source ranges of the element.
   */
  public List<ISourceRange> getSourceRanges();

}
