/*
 * Read-only scope block that extends the try block with the variable visibility scope it opens.
 * The copy constructor takes the storage's optimized counterpart of the source's scope. The scope
 * is dumped and read under the "scope" key after the superclass data, so readCfg must follow the
 * same order as processCfg.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IScopeBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

/**
 * See {@link IScopeBlock}.
 */
public final class ROScopeBlock extends ROTryBlock implements IScopeBlock {

  private static final long serialVersionUID = -6832084345611191413L;

  /**
   * Intentionally read-writable. Must be not <code>null</code> after construction.
   */
  private VariableVisibilityScope _scope = null;

  private static final String _SCOPE = "scope";

  /**
   * Required for serialization.
   */
  public ROScopeBlock() {}
  
  /**
   * Copy constructor.
   */
  ROScopeBlock( FAElementsStorage storage, IScopeBlock source ) {
    super( storage, source );
    _scope = storage.getOptimizedScope( source.getScope() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VariableVisibilityScope getScope() {
    return _scope;
  }
  
  @Override
  public void processCfg( ICfgProcessor processor ) {
    super.processCfg( processor );
    processor.processScope( _scope, _SCOPE );
  }
  
  @Override
  public void readCfg( ICfgReadProcessor reader ) {
    super.readCfg( reader );
    _scope = reader.readScope( _SCOPE );
  }
}
