/*
 * Serves method control-flow graphs from an ICfgRepository, reading and writing them through a
 * JsonLangReader that the constructor also installs as LanguageModelRepository's process-wide
 * reader. Identifier lookups combine the inherited input-scope identifiers with those held by the
 * repository. Graph retrieval, compact retrieval and language-data reads all go to the repository
 * with that same reader. The per-input storeImpl records every identifier it sees in a concurrent
 * set kept across calls, then hands the batch to the repository. clear and close first do the
 * superclass's own work, then drop the repository's in-memory data or close the repository.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.repository.ICfgRepository;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.preferences.UProperties;
import com.ellelia.xtest.language.api.JsonLangReader;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JsonAggregatedGraphsRepository extends AbstractAggregatedGraphsRepository {

  private final ICfgRepository _repository;
  private final JsonLangReader _langReader;
  /**
   * Identifiers of every graph passed to storeImpl so far, kept across calls; backed by a
   * ConcurrentHashMap so concurrent stores can add without locking, and add returning false marks
   * a repeat.
   */
  private final Set<ICfgIdentifier> _storedIds = Collections.newSetFromMap( new ConcurrentHashMap<ICfgIdentifier, Boolean>() );

  public JsonAggregatedGraphsRepository( Collection<? extends ITestableInput> analysisScope,
                                         ICfgRepository repository, JsonLangReader langReader ) {
    super( analysisScope );
    this._repository = repository;
    this._langReader = langReader;
    // Static setter, so it replaces the reader for every user of LanguageModelRepository; the most
    // recently constructed repository wins.
    LanguageModelRepository.setLangReader( langReader );
  }

  @Override
  public ICfgIdentifier[] retrieveIdentifiers() {
    Set<ICfgIdentifier> identifiers = super.retrieveIdentifiersForInputScope();
    // The property defaults to true; when it is off only the input-scope identifiers are returned,
    // and when on, ids found both in scope and in the repository collapse to one entry in the set.
    if( UProperties.getBoolean( "flowanalysis.storage.prescan.additional.cfgs", true ) ) { //$NON-NLS-1$
      identifiers.addAll( _repository.getAllCfgIds() );
    }
    return identifiers.toArray( new ICfgIdentifier[identifiers.size()] );
  }

  @Override
  public ICfgIdentifier[] retrieveAllIdentifiers() {
    // Insertion-ordered set drops duplicate ids while keeping the repository's order.
    Set<ICfgIdentifier> identifiers = new LinkedHashSet<ICfgIdentifier>();
    identifiers.addAll( _repository.getAllCfgIds() );
    return identifiers.toArray( new ICfgIdentifier[identifiers.size()] );
  }

  @Override
  public IMethodCfg retrieve( ICfgIdentifier identifier ) {
    IMethodCfg cfg = _repository.retrieveCfg( identifier, _langReader );
    // A missing full graph is an error, whereas retrieveCompactCfg returns the repository's result
    // without any null check.
    if( cfg == null ) {
      throw new IllegalStateException( "Unable to find graph by identifier " + identifier );
    }
    return cfg;
  }

  @Override
  public ICompactCfg retrieveCompactCfg( final ICfgIdentifier identifier ) {
    return _repository.retrieveCompactCfg( identifier, _langReader );
  }

  @Override
  public void readLanguageDataForElement( String modelKey ) {
    _repository.readLanguageData( modelKey, _langReader );
  }

  @Override
  protected void storeImpl( ITestableInput input, Collection<IMethodCfg> graphs ) {
    Collection<IMethodCfg> uniqueGraphsToStore = new ArrayList<IMethodCfg>();
    for( IMethodCfg cfg : graphs ) {
      // add succeeds only for an identifier not seen in this call or any earlier one, so a graph
      // repeated within a batch or across batches counts once.
      if( _storedIds.add( cfg.getIdentifier() ) ) {
        uniqueGraphsToStore.add( cfg );
      }
    }
    // The unique count feeds only this debug line; storeCfgs below receives the whole graphs
    // collection.
    Logger.INSTANCE.debug( UFormat.format( "Storing JSON graphs for {0} : {1}, unique: {2}", //$NON-NLS-1$
                                           new Object[] { input.toString(),
                                                          Integer.valueOf( graphs.size() ),
                                                          Integer.valueOf( uniqueGraphsToStore.size() ) } ) );
    // The cast requires a file-based input; any other ITestableInput throws ClassCastException
    // here.
    _repository.storeCfgs( (IFileTestableInput)input, graphs );
  }

  @Override
  protected ICfgIdentifier storeImpl( IMethodCfg cfg ) {
    // Stores nothing; it only logs and returns the graph's own identifier.
    Logger.INSTANCE.error( "Unsupported storeImpl() called!!!!" ); //$NON-NLS-1$
    return cfg.getIdentifier();
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.analyser.AbstractAggregatedGraphsRepository#clear()
   */
  @Override
  public void clear() {
    super.clear();
    _repository.clearInMemoryData();
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.AbstractAggregatedGraphsRepository#close()
   */
  @Override
  public void close() {
    super.close();
    _repository.close();
  }

}
