package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;

/**
 * Deep clonable simple lvalue table which supports modification of region mapping.
 */
public interface IModifiableSimpleLValueTable extends IDeepCloneable, ISimpleLValueTable {

  /**
   * Modifies the region assigned to the given {@code ISimpleLValue}.
   */
  boolean setRegion( ISimpleLValue slv, Region r );

  /**
   * Removes given variable from table and returns its assigned region.
   */
  Region removeVariable( ISimpleLValue slv );
}
