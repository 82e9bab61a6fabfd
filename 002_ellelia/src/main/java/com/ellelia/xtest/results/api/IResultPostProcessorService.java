package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;
import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Service that processes the results of an analysis (filters, relocates or decorates them) before
 * they are reported.
 */
public interface IResultPostProcessorService extends IParasoftService {

  /**
   * Attaches this processor to a stream of results.
   * 
   * @param input the results to process
   * @param context the results service context
   * @param monitor a progress monitor
   * @return the processed results
   */
  public Iterable<IResult> attachProcessor( Iterable<IResult> input, IResultsServiceContext context,
    IProgressMonitor monitor );

  /**
   * Returns the name of this processor.
   */
  public String getName();

  /**
   * Returns the view of the attributes that this processor added to the result.
   * 
   * @param result a processed result
   * @return the attributes, or <code>null</code>
   */
  public IResultAttributes adapt( IAttributedResult result );

}
