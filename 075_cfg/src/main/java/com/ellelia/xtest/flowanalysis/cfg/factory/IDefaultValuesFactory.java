/*
 * Contract that maps a model type to the default Value for that type.
 */
package com.ellelia.xtest.flowanalysis.cfg.factory;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

public interface IDefaultValuesFactory {
  Value getDefaultValue(IModelGeneralType type);
}
