package com.ellelia.xtest.scope.internal.iterators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.iterators.FilesGroupingIterator;

import java.util.Iterator;

/**
 * Iterator which is used to group testable inputs by project. 
 */
public class ProjectGroupingIterator extends FilesGroupingIterator {
  
  /** 
   * Iterator which limits number of returned elements.
   * @param iterator the testable inputs iterator.
   */
  public ProjectGroupingIterator( Iterator<ITestableInput> iterator ) {
    // The same LIMIT value is passed here and returned by getLimit, so the two always agree.
    super( iterator, LIMIT );
    // Grouping by project is switched on right after construction, before any element is read.
    setGroupByProject( true );
  }

  /**
   * The limit on number of file elements returned for a project.
   */
  private static final int LIMIT = 1000;

  /**
   * {@inheritDoc}
   */
  public int getLimit() {
    return LIMIT;
  }

}
