/*
 * IFinalsMap that knows no final field: both lookups return null for any lvalue, and the private
 * constructor leaves the shared INSTANCE as the only object.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelType;

final public class DummyFinalsMap implements IFinalsMap {
  private DummyFinalsMap() {
  }

  public Value getFinalValue( ILValue field )
  {
    return null;
  }

  public IModelType getFinalType( ILValue field )
  {
    return null;
  }
  
  public static DummyFinalsMap INSTANCE =  new DummyFinalsMap();
}
