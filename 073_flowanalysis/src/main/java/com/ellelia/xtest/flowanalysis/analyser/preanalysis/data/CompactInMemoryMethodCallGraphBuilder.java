package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.InMemoryMethodCallGraphBuilder;

/**
 * Compact call graph builder that keeps the calls in memory.
 */
public class CompactInMemoryMethodCallGraphBuilder extends CompactMethodCallGraphBuilder {

  /**
   * Call targets are resolved by an in-memory call graph builder using the given comparator; the
   * parent records compact calls alongside.
   */
  public CompactInMemoryMethodCallGraphBuilder( IAggregatedGraphsRepository graphsRepository,
                                                IObjectComparator<Object> languageElementsComparator ) {
    super( graphsRepository, new InMemoryMethodCallGraphBuilder( languageElementsComparator ) );
  }
}
