/*
 * Keeps the per-input sets of control-flow-graph identifiers and a method-info index alongside a
 * graph store that subclasses supply through the two storeImpl hooks. The batch store registers
 * each graph's identifier under its input, indexes its method info, and then hands the graphs to
 * storeImpl. Identifier queries walk the scope inputs in insertion order and merge their per-input
 * sets. Scope inputs, per-input sets and method info are all shared mutable state, and clear or
 * close empties all three.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.repository.IndexedSourceMethodInfo;
import com.ellelia.xtest.flowanalysis.repository.MethodInfoRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 
 * Combines a graph repository and {@link MethodInfoRepository}.
 * <p>
 * Invokes internal method {@link #storeImpl(ITestableInput, Collection)} in
 * {@link #store(ITestableInput, Collection)}.
 * <p>
 * Uses {@code Map<ITestableInput, Set<ICfgIdentifier>>} to compute what identifiers
 * belongs to current analysis scope retrieved by {@link #retrieveIdentifiersForInputScope()}
 */
abstract class AbstractAggregatedGraphsRepository
  implements IAggregatedGraphsRepository
{
  private final MethodInfoRepository _methodInfoRepository;
  /**
   * Synchronized wrapper over an insertion-ordered set, so iterating it requires holding the set's
   * own lock, as retrieveIdentifiersForInputScope does. It holds the constructor scope plus every
   * input later passed to the batch store.
   */
  private final Collection<ITestableInput> _testableInputs;
  /** see: {@link #retrieveIdentifiersForInputScope()} */
  private final Map<ITestableInput,Set<ICfgIdentifier>> _inputToIdentifiers;
  
  /**
   * @param analysisScope may not be null
   */
  public AbstractAggregatedGraphsRepository( final Collection<? extends ITestableInput> analysisScope )
  {
    // The scope is copied, so later changes to the caller's collection are not seen; a null scope
    // fails in the LinkedHashSet constructor.
    _testableInputs = Collections.synchronizedSet( new LinkedHashSet<>( analysisScope ) );
    _inputToIdentifiers = new ConcurrentHashMap<>();
    _methodInfoRepository = new MethodInfoRepository();
  }
  
  /*---------------------------------
   * Interface Methods Implementation (IGraphRepository)
   ---------------------------------*/
  
  public void store( final ITestableInput aInput, final Collection<IMethodCfg> aCfgs )
  {
    // The per-input set is created on the first batch store for an input; later stores for the
    // same input add to that same set instead of replacing it.
    Set<ICfgIdentifier> idsForCurrentInput = _inputToIdentifiers.get( aInput );
    if( idsForCurrentInput == null ){
      idsForCurrentInput = new LinkedHashSet<>();
      _inputToIdentifiers.put( aInput, idsForCurrentInput );
    }
    // Adding the input widens the scope, so its identifiers appear in retrieveIdentifiers even if
    // the input was not in the constructor scope.
    _testableInputs.add( aInput );
    // update MethodInfoRepository
    {
      for( IMethodCfg cfg : aCfgs ){
        final ICfgIdentifier graphIdentifier = cfg.getIdentifier();
        // The per-input set is a plain LinkedHashSet already published in the map, so it is filled
        // while holding its own lock.
        synchronized( idsForCurrentInput ){
          idsForCurrentInput.add( graphIdentifier );
        }
        _methodInfoRepository.store( graphIdentifier.getMethodIdentifier(),
                                     new IndexedSourceMethodInfo( graphIdentifier ) );
      }
    }
    
    // The subclass hook runs only after identifiers and method info are registered, so it sees a
    // repository that already knows these graphs.
    storeImpl( aInput, aCfgs );
  }

  /** Invoked from {@link #store(ITestableInput, Collection)} */
  protected abstract void storeImpl( ITestableInput aInput, Collection<IMethodCfg> aCfgs );

  @Override
  public ICfgIdentifier store( final IMethodCfg aCfg )
  {
    // a graph may not be stored twice
    for( Map.Entry<ITestableInput,Set<ICfgIdentifier>> entry : _inputToIdentifiers.entrySet() ){
      // Every input's set is scanned. This method does not add the identifier to any set itself,
      // so only identifiers registered by the batch store or setIdentifiers are detected.
      if( entry.getValue().contains( aCfg.getIdentifier() ) ){
        throw new IllegalStateException( "Trying to store graph with identifier(" 
            + aCfg.getIdentifier() + ") twice." ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    
    return storeImpl( aCfg );
  }
  
  protected abstract ICfgIdentifier storeImpl( final IMethodCfg aCfg );     
  
  @Override
  public MethodInfoRepository getMethodInfoRepository()
  {
    return _methodInfoRepository;
  }
  
  @Override
  public void readLanguageDataForElement( final String aModelKey )
  {
    // nothing to read
  }
  
  @Override
  public ICfgIdentifier[] retrieveIdentifiers()
  {
    final Collection<ICfgIdentifier> identifiers = retrieveIdentifiersForInputScope();
    // The array follows scope order and then per-input insertion order, with identifiers shared by
    // several inputs appearing once.
    return identifiers.toArray( new ICfgIdentifier[ identifiers.size() ] );
  }

  @Override
  public ICfgIdentifier[] retrieveAllIdentifiers()
  {
    // only identifiers of the analysis scope are known here
    return retrieveIdentifiers();
  }
  
  /** @return identifiers that applies to current analysis scope (testables)*/
  final protected Set<ICfgIdentifier> retrieveIdentifiersForInputScope()
  {
    // The LinkedHashSet merges duplicates in first-seen order; for inputs A {x, y} and B {y, z}
    // the result is [x, y, z].
    final Set<ICfgIdentifier> identifiers = new LinkedHashSet<>();
    synchronized( _testableInputs ){
      for( final ITestableInput aInput : _testableInputs ){
        final Collection<ICfgIdentifier> identifiersForInput = _inputToIdentifiers.get( aInput );
        // A scope input that never had graphs stored or identifiers set contributes nothing.
        if( identifiersForInput != null ){
          synchronized( identifiersForInput ){
            identifiers.addAll( identifiersForInput );
          }
        }
      }
    }
    return identifiers;
  }
  
  @Override
  public ICfgIdentifier[] retrieveIdentifiers( final ITestableInput aInput )
  {
    // A null input returns the shared empty array and logs a warning.
    if( aInput == null ) {
      Logger.INSTANCE.warn("Cannot retrieve graph identifiers for NULL testable!");
      return ICfgIdentifier.EMPTY;
    }
    // Unlike the scope queries, this looks the input up directly, whether or not it is in the
    // scope set.
    final Set<ICfgIdentifier> identifiers = _inputToIdentifiers.get( aInput );
    if( identifiers == null ){
      Logger.INSTANCE.warn( UFormat.format( "Cannot retrieve graph identifiers for {0} ; graphs were not created for this input",
                                            new Object[]{ aInput.getName() } ) );
      return ICfgIdentifier.EMPTY;
    }
    return identifiers.toArray( new ICfgIdentifier[ identifiers.size() ] );
  }
  
  @Override
  public void setIdentifiers( final ITestableInput aInput, final ICfgIdentifier[] aIdentifiers )
  {
    // The given identifiers replace the input's set wholesale rather than being merged into it,
    // while method info is indexed for every identifier, even when aInput is null.
    final Set<ICfgIdentifier> identifiers = new LinkedHashSet<>();
    for( ICfgIdentifier id : aIdentifiers ){
      identifiers.add( id );
      _methodInfoRepository.store( id.getMethodIdentifier(),
                                   new IndexedSourceMethodInfo( id ) );
    }
    
    // The input is not added to the scope set here, so scope queries include these identifiers
    // only if the input is already in scope.
    if( aInput != null && 
        _inputToIdentifiers.put( aInput, identifiers ) != null ) 
    {
      Logger.INSTANCE.warn( "Resetting graph identifiers for: " + aInput.getName() );
    }
  }
  
  @Override
  public void clear()
  {
    // Emptying the scope as well means scope queries return nothing until inputs are stored again.
    _methodInfoRepository.clear();
    _testableInputs.clear();
    _inputToIdentifiers.clear();
  }
  
  @Override
  public void close()
  {
    // Performs the same reset as clear, leaving the instance reusable.
    _methodInfoRepository.clear();
    _testableInputs.clear();
    _inputToIdentifiers.clear();
  }
}
