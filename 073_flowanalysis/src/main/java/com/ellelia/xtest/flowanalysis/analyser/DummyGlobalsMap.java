/*
 * IGlobalsMap that reports no globals: getAccessedGlobals returns the shared empty GlobalVariable
 * array for any method, and getGlobalValue returns null, so callers must handle a null value.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelMethod;

final public class DummyGlobalsMap implements IGlobalsMap {
  private DummyGlobalsMap() {
  }

  public GlobalVariable[] getAccessedGlobals( IModelMethod method )
  {
    return GlobalVariable.EMPTY;
  }

  public Value getGlobalValue( GlobalVariable var )
  {
    return null;
  }

  public static DummyGlobalsMap INSTANCE = new DummyGlobalsMap();
}
