package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.FAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

/**
 * Try block that also owns a variable visibility scope.
 */
public final class ROScopeBlock extends ROTryBlock implements IScopeBlock {

  private static final long serialVersionUID = -6832084345611191413L;

  /**
   * a "stack frame" (a container for local variables) that is used by the block
   */
  private VariableVisibilityScope _scope = null;

  /**
   * Default constructor used for serialization mechanism.
   */
  public ROScopeBlock() {
  }

  /**
   * Links source {@link IScopeBlock} to this "scope block". Used by {@link FAElementsStorage}.
   * 
   * @param aSource IReadOnlyCfgElement to serialize
   */
  public ROScopeBlock( FAElementsStorage aByteCache, IScopeBlock aSource ) {
    super( aByteCache, aSource );
    // The source scope is replaced by the storage's optimized instance, so equal scopes share one
    // object.
    _scope = aByteCache.getOptimizedScope( aSource.getScope() );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IBlock#getScope()
   */
  @Override
  public VariableVisibilityScope getScope() {
    return _scope;
  }

  private static final String _SCOPE = "scope";

  /**
   * The scope is written after the try-block data under the "scope" key; readCfg must read it back
   * in the same order.
   */
  @Override
  public void processCfg( ICfgProcessor aWriter ) {
    super.processCfg( aWriter );
    aWriter.processScope( _scope, _SCOPE );
  }

  @Override
  public void readCfg( ICfgReadProcessor aReader ) {
    super.readCfg( aReader );
    // Reads the scope only after the superclass has restored its own state, matching the order
    // used in processCfg.
    _scope = aReader.readScope( _SCOPE );
  }
}
