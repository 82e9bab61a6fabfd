package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;

/**
 * Helpers for {@link CfeIdentifier}s.
 */
public final class UCfeIdentifier {

  private UCfeIdentifier() {}

  /**
   * Finds the elements in the graphs repository of the session; null for a null array.
   */
  public static IControlFlowElement[] toElements( CfeIdentifier<IControlFlowElement>[] aIdentifiers ) {
    if( aIdentifiers == null ) {
      return null;
    }
    // The repository is fetched once from the current incremental analysis session and reused for
    // every identifier.
    IAggregatedGraphsRepository repository = IncrementalAnalysisManager.getInstance().getGraphsRepository();
    // The result keeps the length and order of the input, one element per identifier.
    IControlFlowElement[] aResult = new IControlFlowElement[aIdentifiers.length];
    for( int i = 0; i < aIdentifiers.length; i++ ) {
      aResult[i] = aIdentifiers[i].getCfe( repository );
    }
    return aResult;
  }
}
