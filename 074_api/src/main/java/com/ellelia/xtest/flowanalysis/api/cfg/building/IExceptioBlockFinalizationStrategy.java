/*
 * Declares four callbacks, one for each exception-block kind (scope, try, catch and finally). Each
 * is given the block and one or two body graphs, and each may fail with
 * InternalGraphCreationException.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.InternalGraphCreationException;

public interface IExceptioBlockFinalizationStrategy {

  void finalizeScopeBlock( ScopeBlock block, IRWCfg tryBlockBody, IRWCfg scopeBlockBody )
    throws InternalGraphCreationException;

  void finalizeTryBlock( TryBlock block, IRWCfg tryBlockBody ) throws InternalGraphCreationException;

  void finalizeCatchBlock( CatchBlock block, IRWCfg catchBlockBody ) throws InternalGraphCreationException;

  void finalizeFinallyBlock( FinallyBlock block, IRWCfg finallyBlockBody ) throws InternalGraphCreationException;
}
