package com.ellelia.xtest.common.iterators;

import com.ellelia.xtest.common.filters.ITypedFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpful template to parallel implement processors where the elements
 * are processed in groups but returned one by one.
 * By default at most 1000 groups are put in one portion for processing.
 * 
 * 
 */
public abstract class ParallelGroupProcessingIterator<S,T> extends 
                                                           GroupProcessingIterator<List<S>, T> 
{
  // variables ------------------------------------------------------------------------------------
  
  private final ITypedFilter<List<S>> _parallelAcceptor;
  
  // constructors ---------------------------------------------------------------------------------
  
  /**
   * Creates the {@link ParallelGroupProcessingIterator} for given element iterator. 
   * The iterator will group the elements until builds at least {@code threadsCount} groups. 
   * At most 1000 groups are put in one portion.   
   * 
   * @param source parallel processing elements iterator.
   * @param threadsCount number of groups to process.
   */
  protected ParallelGroupProcessingIterator( Iterator<List<S>> source, int threadsCount )
  {
    this( source, threadsCount, null );
  }

  /**
   * Creates the {@link ParallelGroupProcessingIterator} for given element iterator. Only elements
   * accepted by {@code parallelAcceptor} will be put in the groups to process in parallel. 
   * The iterator will group the elements until builds at least {@code threadsCount}
   * groups. At most 1000 groups are put in one portion.   
   * 
   * @param source parallel processing elements iterator.
   * @param threadsCount number of groups to process.
   * @param parallelAcceptor groups which will be processed in parallel
   */
  protected ParallelGroupProcessingIterator( Iterator<List<S>> source, 
                                             int threadsCount, ITypedFilter<List<S>> parallelAcceptor )
  {
    // Defaults are at most 1000 chunks per portion and no element limit.
    this( source, threadsCount, 1000, Integer.MAX_VALUE, parallelAcceptor );
  }

  /**
   * Creates the {@link ParallelGroupProcessingIterator} for given element iterator. Only elements
   * accepted by {@code parallelAcceptor} will be put in the groups to process in parallel. 
   * The iterator will group the elements until builds at least {@code threadsCount} groups. 
   * The number of groups won't be greater than {@code maxGroupsCount} and the number of
   * elements in them won't be greater than {@code maxElementsCount}.  
   * 
   * @param source parallel processing elements iterator.
   * @param threadsCount number of groups to process.
   * @param maxGroupsCount number of groups to put in one portion for processing in parallel - if 
   *                       number of groups is greater then this parameter, the remaining groups will
   *                       be processed later.
   * @param maxElementsCount max number of elements in chunks to put in one portion for processing 
   *                       in parallel - if number of elements is greater then this parameter, 
   *                       the remaining chunks will be processed later.
   * @param parallelAcceptor chunks which will be processed in parallel.
   */
  @SuppressWarnings("hiding")
  protected ParallelGroupProcessingIterator( Iterator<List<S>> source,
                                             final int threadsCount, final int maxGroupsCount, 
                                             final int maxElementsCount,
                                             ITypedFilter<List<S>> parallelAcceptor )
  {
    // Source chunks are gathered into portions, and each portion becomes one processGroup call.
    super( new GroupingIterator<List<S>>( source ) {
      @Override
      protected boolean isReady( final List<List<S>> groups )
      {
        // A portion is ready once it holds threadsCount parallel chunks, maxGroupsCount chunks or
        // maxElementsCount elements. With a null acceptor every chunk counts, so threadsCount 4
        // gives portions of 4 chunks; threadsCount 0 or less makes every chunk its own portion.
        return getAcceptedCount( groups, parallelAcceptor ) >= threadsCount 
               || groups.size() >= maxGroupsCount ||  getElementsCount( groups ) >= maxElementsCount;
      }

      @Override
      protected boolean isAccepted( List<List<S>> groups, List<S> element )
      {
        // A portion that starts with a chunk the acceptor refuses is closed at once, so that chunk
        // is processed alone. Refused chunks that follow a parallel first chunk still join the
        // portion.
        if( parallelAcceptor != null && groups.size() == 1 
            && !parallelAcceptor.accepts( groups.get( 0 ) ) )
        {
          return false;
        }
        return !isReady( groups );
      }
    } );
    // Kept so that processGroup can decide per chunk whether it runs synchronously.
    _parallelAcceptor = parallelAcceptor;
  }
  
  // methods --------------------------------------------------------------------------------------

  /**
   * Processes the given chunk synchronously.
   * 
   * @param chunk the source chunk to process
   * @return result of chunk processing or <code>null</code> if cannot process the chunk.
   */
  protected abstract List<T> process( List<S> chunk );

  /**
   * Responsible for processing jobs.
   * 
   * @param jobs collection of {@link Runnable} to be processed.
   * @throws InterruptedException if the current thread is interrupted while waiting 
   *         for the task completion.
   */
  protected abstract void runAndWait( Runnable[] jobs ) throws InterruptedException;

  @Override
  protected List<T> processGroup( List<List<S>> chunks )
  {
    final List<T> results = new ArrayList<T>();
    final List<Runnable> runnables = new ArrayList<Runnable>();
    for( List<S> chunk : chunks ) {
      // Refused chunks are processed inline, so their results come before all parallel results
      // regardless of chunk order.
      if( _parallelAcceptor != null && !_parallelAcceptor.accepts( chunk ) ) {
        List<T> inlineResult = process( chunk );
        if( inlineResult != null ) {
          results.addAll( inlineResult );
        }
      } else {
        runnables.add( new ProcessorRunnable( chunk ) );      
      }
    }
    
    // With nothing to run in parallel, runAndWait is skipped.
    if( runnables.size() == 0 ) {
      return results;  
    }
    
    // runAndWait must not return before the jobs finish, because results are read right after. On
    // interruption a warning is logged and whatever results exist are collected.
    try {
      Runnable[] jobs = runnables.toArray( new Runnable[runnables.size()] );
      runAndWait( jobs );
    } catch( InterruptedException e ) {
      Logger.getLogger().warn( e );
    }

    // Jobs that failed or returned null add nothing. Parallel results follow job order.
    for( Runnable job : runnables ) {
      List<T> result = ( (ProcessorRunnable)job ).getResult();
      if( result != null ) {
        results.addAll( result );
      }
    }
    return results;
  }
  
  private static <S extends Object> int getAcceptedCount( List<List<S>> groups, 
                                                          ITypedFilter<List<S>> acceptor )
  {
    // Without an acceptor every chunk counts as parallel.
    if( acceptor == null ) {
      return groups.size();
    } else {
      int count = 0;
      for( List<S> group : groups ) {
        if( acceptor.accepts( group ) ) {
          count++;
        }
      }
      return count;
    }
  }
  
  private static <S extends Object> int getElementsCount( List<List<S>> groups )
  {
    int count = 0;
    for( List<S> group : groups ) {
      count += group.size();
    }
    return count;
  }
  
  // helpers --------------------------------------------------------------------------------------
  
  /**
   * Single chunk processing job.
   */
  private class ProcessorRunnable implements Runnable
  {
    // variables ------------------------------------------------------------------------------------
    
    /** Object to be processed.*/
    private final List<S> _source;
    /** Processing result.*/
    private List<T> _result = null;
    
    // constructors ---------------------------------------------------------------------------------
    
    /**
     * Creates the {@link ProcessorRunnable}. 
     * @param source the object to be processed.
     */
    ProcessorRunnable( List<S> source )
    {
      _source = source;
    }
    
    // methods --------------------------------------------------------------------------------------
    
    /**
     * Returns processing result.
     * @return the result.
     */
    List<T> getResult()
    {
      return _result;
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
      // Any Throwable is logged here so that one failing chunk leaves the other jobs unaffected;
      // its result stays null.
      try {
        _result = process( _source );
      } catch( Throwable thr ) {
        Logger.getLogger().warn( thr );
      }
    }
  }
}
