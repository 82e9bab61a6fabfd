package com.ellelia.xtest.results.info;

import com.ellelia.xtest.common.filters.IFilter;

import java.util.Set;

/**
 * Test cases IDs filtering.<p>
 *
 */
public class TestCasesFilter implements IFilter {

  /**
   * Constructs the filter instance filtering the specified tests IDs.
   * @param testCasesIds collection of test cases IDs the filtering will occur for.
   */
  public TestCasesFilter( Set testCasesIds ) {
    _testCasesIds = testCasesIds;
  }

  /**
   * @see com.ellelia.xtest.common.filters.IFilter#accepts(java.lang.Object)
   */
  public boolean accepts( Object obj ) {
    // Anything that is not a String, including null, is rejected.
    if ( ! ( obj instanceof String ) ) {
      return false;
    }

    // A null ID set accepts every String ID.
    if ( _testCasesIds == null ) {
      return true;
    }

    // Uses the set passed in, not a copy, so later changes to that set affect filtering.
    return _testCasesIds.contains( obj );
  }

  private Set _testCasesIds = null;
}
