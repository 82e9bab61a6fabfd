package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IThrownTypesProvider;
import com.ellelia.xtest.flowanalysis.analyser.IndexedExceptionsFinderBuilder;

/**
 * Compact exceptions finder builder keeping elements by identifier, for graphs swapped out of
 * memory.
 */
public class CompactIndexedExceptionsFinderBuilder extends CompactExceptionsFinderBuilder {

  /**
   * The parent gets the repository and an indexed exceptions finder builder that is fed by the
   * thrown types provider.
   */
  public CompactIndexedExceptionsFinderBuilder( IAggregatedGraphsRepository graphsRepository,
                                                IThrownTypesProvider thrownTypesProvider ) {
    super( graphsRepository, new IndexedExceptionsFinderBuilder( thrownTypesProvider ) );
  }
}
