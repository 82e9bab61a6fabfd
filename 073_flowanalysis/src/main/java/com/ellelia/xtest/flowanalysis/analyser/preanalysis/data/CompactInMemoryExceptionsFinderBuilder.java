package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IThrownTypesProvider;
import com.ellelia.xtest.flowanalysis.analyser.InMemoryExceptionsFinderBuilder;

/**
 * Compact exceptions finder builder keeping its data in memory.
 */
public class CompactInMemoryExceptionsFinderBuilder extends CompactExceptionsFinderBuilder {

  public CompactInMemoryExceptionsFinderBuilder( IAggregatedGraphsRepository graphsRepository,
                                                 IThrownTypesProvider thrownTypesProvider ) {
    // The delegate is created here, so each instance has its own in-memory finder builder and
    // result.
    super( graphsRepository, new InMemoryExceptionsFinderBuilder( thrownTypesProvider ) );
  }
}
