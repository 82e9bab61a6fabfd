package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IndexedMethodCallGraphBuilder;

/**
 * Compact call graph builder that keeps the calls by identifier, for graphs swapped out of memory.
 */
public class CompactIndexedMethodCallGraphBuilder extends CompactMethodCallGraphBuilder {

  /**
   * This mirrors the in-memory variant, but call targets are resolved by an indexed call graph
   * builder using the given comparator.
   */
  public CompactIndexedMethodCallGraphBuilder( IAggregatedGraphsRepository graphsRepository,
                                               IObjectComparator<Object> languageElementsComparator ) {
    super( graphsRepository, new IndexedMethodCallGraphBuilder( languageElementsComparator ) );
  }
}
