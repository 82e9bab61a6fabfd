/*
 * Supplies control-flow graphs on demand by delegating to a session CFG repository. Identifiers
 * are looked up for the stored testable input, and each graph is then fetched by identifier. No
 * graphs are cached here, so every call reaches the repository.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.analyser.IGraphsProvider;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.repository.ISessionCfgRepository;

/**
 * Provides graphs on-demand for analysis.
 */
public class SimpleGraphsProvider implements IGraphsProvider {

   private final ISessionCfgRepository _repository;
   private final ITestableInput _input;

   /**
    * Constructor.
    *
    * @param repository to retrieve CFGs from
    * @param input to retrieve identifiers
    */
   public SimpleGraphsProvider( ISessionCfgRepository repository, ITestableInput input ) {
      _repository = repository;
      _input = input;
   }

   @Override
   public ICfgIdentifier[] getGraphIdentifiers() {
      // The repository is queried again on each call, so the result reflects its current contents.
      return _repository.retrieveIdentifiers( _input );
   }

   @Override
   public IMethodCfg getGraph( ICfgIdentifier identifier ) {
      return _repository.retrieve( identifier );
   }

}
