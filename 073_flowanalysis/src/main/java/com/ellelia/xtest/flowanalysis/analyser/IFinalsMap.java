package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelType;

public interface IFinalsMap {

  /** Returns final values for definition. */
  Value getFinalValue(ILValue value);

  /** Returns type of value after termination. */
  IModelType getFinalType(ILValue value);
}
