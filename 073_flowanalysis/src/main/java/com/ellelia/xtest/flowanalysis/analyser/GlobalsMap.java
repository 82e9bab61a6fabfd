/*
 * Answers two read-only lookups from maps handed over at construction: which globals a method
 * accesses, and the expression recorded as a global's value. The maps are kept as given, not
 * copied.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.language.api.IModelMethod;

import java.io.Serializable;
import java.util.Map;

/**
 * Stores the globals accessed by methods and the values of globals. 
 */ 
public class GlobalsMap implements IGlobalsMap, Serializable {
  private static final long serialVersionUID = -1249764986252156716L;
  
  private final Map<IModelMethod, GlobalVariable[]> _map;
  private final Map<GlobalVariable, IExpression> _globalsValuesMap;

  GlobalsMap(Map<IModelMethod, GlobalVariable[]> map, Map<GlobalVariable, IExpression> globalsValuesMap) {
    _map = map;
    _globalsValuesMap = globalsValuesMap;
  }

  @Override
  public GlobalVariable[] getAccessedGlobals(IModelMethod method) {
    GlobalVariable[] result = _map.get(method);
    // A method with no entry gets GlobalVariable.EMPTY rather than null, so callers can loop over
    // the result directly.
    if (result == null) {
      return GlobalVariable.EMPTY; 
    }
    else {
      return result;
    }
  }
  
  @Override
  public IExpression getGlobalValue(GlobalVariable globalVariable) {
    // Returns null when no value was recorded for the global.
    return _globalsValuesMap.get(globalVariable);
  }
}
