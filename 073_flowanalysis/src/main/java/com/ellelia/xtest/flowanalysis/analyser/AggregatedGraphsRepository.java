/*
 * Concrete aggregated repository that keeps graphs in a GraphsRepository and identifiers in its
 * base class. The single-argument constructor builds an in-memory store backed by a
 * ConcurrentHashMap. Both store hooks write straight to the graph store, and clear and close reset
 * the base state before the graph store.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.repository.GraphsRepository;
import com.ellelia.xtest.repository.impl.InMemoryRepository;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of {@link IAggregatedGraphsRepository} delegating graph storage
 * to a {@link GraphsRepository} (in-memory by default).
 */
public class AggregatedGraphsRepository
  extends AbstractAggregatedGraphsRepository
{
  private final GraphsRepository _repository;

  public AggregatedGraphsRepository( final Collection<? extends ITestableInput> aAnalysisScope )
  {
    // The default backing store is an in-memory repository over a ConcurrentHashMap.
    this( aAnalysisScope, new GraphsRepository( new InMemoryRepository(new ConcurrentHashMap<>()) ) );
  }
  
  public AggregatedGraphsRepository( final Collection<? extends ITestableInput> aAnalysisScope, 
                                     final GraphsRepository aRepository )
  {
    super( aAnalysisScope );
    _repository = aRepository;
  }
  
  @Override
  protected void storeImpl( ITestableInput aInput, Collection<IMethodCfg> aCfgs )
  {
    for( final IMethodCfg cfg : aCfgs ){
      // Identifiers returned by the graph store are not used here, because the base class already
      // registered each graph's own identifier.
      _repository.store( cfg );
    }
  }
  
  @Override
  protected ICfgIdentifier storeImpl( IMethodCfg aCfg )
  {
    return _repository.store( aCfg );
  }

  @Override
  public IMethodCfg retrieve( ICfgIdentifier aIdentifier )
  {
    return _repository.retrieve( aIdentifier );
  }

  @Override
  public ICompactCfg retrieveCompactCfg( ICfgIdentifier aIdentifier )
  {
    // Compact graphs are not provided by this implementation; callers always receive null.
    return null;
  }

  @Override
  public void clear()
  {
    super.clear();
    _repository.clear();
  }

  @Override
  public void close()
  {
    super.close();
    _repository.close();
  }
}
