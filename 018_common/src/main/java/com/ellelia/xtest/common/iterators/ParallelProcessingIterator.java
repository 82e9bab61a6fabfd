package com.ellelia.xtest.common.iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpful template to parallel process implementations where the elements
 * are processed in groups but returned one by one.
 * 
 * 
 */
public abstract class ParallelProcessingIterator<S,T> extends GroupProcessingIterator<S,T>
{
  // constructors ---------------------------------------------------------------------------------
  
  protected ParallelProcessingIterator( Iterator<S> source, int maxItemsCount )
  {
    // Elements are taken in fixed batches of maxItemsCount, and each batch is one processGroup
    // call and one runAndWait.
    super( GroupingIterator.<S>newFixedGroupIterator( source, maxItemsCount ) );
  }
  
  // methods --------------------------------------------------------------------------------------

  /**
   * Processes the given element synchronously.
   * 
   * @param element the source element to process
   * @return result of element processing or <code>null</code> if cannot process the element.
   */
  protected abstract T process( S element );

  /**
   * Responsible for processing jobs.
   * 
   * @param jobs collection of {@link Runnable} to be processed.
   * @throws InterruptedException if the current thread is interrupted while waiting 
   *         for the task completion.
   */
  protected abstract void runAndWait( Runnable[] jobs ) throws InterruptedException;

  @Override
  protected final List<T> processGroup( List<S> group )
  {
    // One job per element, so the batch size bounds how many jobs runAndWait receives at once.
    Runnable[] jobs = new Runnable[group.size()];
    for( int i = 0; i < jobs.length; i++ ) {
      jobs[i] = new ProcessorRunnable( group.get( i ) );
    }
    try {
      // runAndWait must finish all jobs before returning, because results are read right after. On
      // interruption the warning is logged and the available results are still returned.
      runAndWait( jobs );
    } catch( InterruptedException e ) {
      Logger.getLogger().warn( e );
    }

    List<T> results = new ArrayList<T>( group.size() );
    for( Runnable job : jobs ) {
      T result = ( (ProcessorRunnable)job ).getResult();
      // Null results, including those of failed jobs, are dropped, so the output can be shorter
      // than the batch. The remaining results keep element order.
      if( result != null ) {
        results.add( result );
      }
    }
    return results;
  }
  
  // helpers --------------------------------------------------------------------------------------
  
  /**
   * Single element processing job.
   */
  private class ProcessorRunnable implements Runnable
  {
    // variables ------------------------------------------------------------------------------------
    
    /** Object to be processed.*/
    private final S _source;
    /** Processing result.*/
    private T _result = null;
    
    // constructors ---------------------------------------------------------------------------------
    
    /**
     * Creates the {@link ProcessorRunnable}. 
     * @param source the object to be processed.
     */
    ProcessorRunnable( S source )
    {
      _source = source;
    }
    
    // methods --------------------------------------------------------------------------------------
    
    /**
     * Returns processing result.
     * @return the result.
     */
    T getResult()
    {
      return _result;
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
      // Any Throwable is caught and logged so that one failing element leaves the other jobs'
      // results intact.
      try {
        _result = process( _source );
      } catch( Throwable thr ) {
        Logger.getLogger().warn( thr );
      }
    }
  }
}
