package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * The range of values of an integral type; see {@link com.ellelia.xtest.language.api.TypeRange}.
 */
public class TypeRange extends com.ellelia.xtest.language.api.TypeRange {

  /**
   * Passes the type straight to the base class and adds no state.
   */
  public TypeRange( IModelGeneralType type ) {
    super( type );
  }
}
