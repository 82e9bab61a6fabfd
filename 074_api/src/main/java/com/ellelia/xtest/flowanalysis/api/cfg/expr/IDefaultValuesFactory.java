package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Provides default values for objects tracked in CFG.
 */
public interface IDefaultValuesFactory {

  /**
   * @return default value for given type.
   */
  Value getDefaultValue( IModelGeneralType type );
}
