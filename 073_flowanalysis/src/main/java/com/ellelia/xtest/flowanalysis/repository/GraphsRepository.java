/*
 * Keeps method control-flow graphs in an IRepository and remembers, in a concurrent map used as a
 * set, every identifier passed through retrieve or store during the current session. Every read
 * and write of the backing repository holds that repository object's monitor. store uses the
 * session set to choose between an unconditional write and a language-version comparison. clear
 * and close first ask the method info repository of Configuration's scoped provider, when both
 * exist, to dump its multiple-graph report, then reset the backing repository and forget the
 * session identifiers.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.repository.api.IRepository;

import java.util.concurrent.ConcurrentHashMap;

public class GraphsRepository {

  public static final String GRAPHS_CACHE_NAME = "graphs"; //$NON-NLS-1$
  
  private final IRepository _repository;
  /**
   * Used as a set: key and value are always the same identifier.
   */
  private final ConcurrentHashMap<ICfgIdentifier, ICfgIdentifier> _sessionGraphIdentifiers = 
    new ConcurrentHashMap<ICfgIdentifier, ICfgIdentifier>();
  
  
  public GraphsRepository( IRepository repository ) {
    _repository = repository;
  }

  
  public IMethodCfg retrieve( ICfgIdentifier identifier ) {
    IMethodCfg result;
    synchronized( _repository )
    {
      result = (IMethodCfg)_repository.retrieve( identifier );
    }
    // A missing graph raises an exception instead of returning null, so callers never receive null
    // here.
    if( result == null ) {
      throw new IllegalStateException("Unable to find graph by identifier " + identifier); //$NON-NLS-1$
    }
    _sessionGraphIdentifiers.put(identifier, identifier);
    return result;
  }
  
  
  public ICfgIdentifier store( IMethodCfg graph ) {
    ICfgIdentifier identifier = graph.getIdentifier();
    synchronized( _repository )
    {
      // The first store of an identifier in the session writes without reading. A repeat replaces
      // the stored graph only when it is absent or has a lower language version: with 2 stored, a
      // new version 3 replaces it, while a new version 2 keeps the old graph.
      if( _sessionGraphIdentifiers.putIfAbsent( identifier, identifier ) == null ) {
        _repository.store( identifier, graph );
      } else {
        // Perhaps identifier already exists in repository, but graph version is higher
        IMethodCfg oldCfg = (IMethodCfg)_repository.retrieve( identifier );
        if( oldCfg == null || oldCfg.getLanguageVersion() < graph.getLanguageVersion() ) {
          _repository.store( identifier, graph );
        }
      }
    }
    return identifier;
  }

  
  public void clear() {
    ScopedMethodInfoProvider scopedMethodInfoProvider = Configuration.getScopedMethodInfoProvider();
    // dump the collected multiple graphs information before clearing
    if (scopedMethodInfoProvider != null) {
      MethodInfoRepository methodInfoRepository = scopedMethodInfoProvider.getRepository();
      if (methodInfoRepository != null) {
        methodInfoRepository.dumpMultipleGraphs();
      }
    }
    _repository.clear();
    // Because the session set is emptied, the next store of any identifier writes unconditionally
    // again.
    _sessionGraphIdentifiers.clear();
  }

  public void close() {
    ScopedMethodInfoProvider scopedMethodInfoProvider = Configuration.getScopedMethodInfoProvider();
    // dump the collected multiple graphs information before closing
    if (scopedMethodInfoProvider != null) {
      MethodInfoRepository methodInfoRepository = scopedMethodInfoProvider.getRepository();
      if (methodInfoRepository != null) {
        methodInfoRepository.dumpMultipleGraphs();
      }
    }
    _repository.close();
    _sessionGraphIdentifiers.clear();
  }
  
}
