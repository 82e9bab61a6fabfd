/*
 * Base for region operations that access an array element. Subclasses supply the index value for a
 * given path state and a copy of themselves. createPointerAccess combines the two to produce a
 * variant carrying an array reference type, which stays null on operations built directly by a
 * constructor.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

public abstract class ArrayElementAccessOperation implements IRegionOperation {

  private final RefineableGeneralType _arrayType;

  /**
   * Set only on copies made by createPointerAccess; stays null otherwise.
   */
  private IModelGeneralType _arrayReferenceType = null;

  protected ArrayElementAccessOperation(final RefineableGeneralType arrayType) {
    _arrayType = arrayType;
  }
  
  public abstract Value getIndexValue(PathSimulationState state);

  public final IModelGeneralType getArrayReferenceType() {
    return _arrayReferenceType;
  }

  public final RefineableGeneralType getArrayType() {
    return _arrayType;
  }

  protected abstract ArrayElementAccessOperation createCopy();

  public final ArrayElementAccessOperation createPointerAccess(IModelGeneralType arrayReferenceType) {
    // The array reference type is set on a fresh copy, so the receiving operation keeps its own
    // value unchanged.
    ArrayElementAccessOperation result = createCopy();
    result._arrayReferenceType = arrayReferenceType;
    
    return result;
  }
}
