/*
 * Array element access whose index is a fixed integer constant. It returns that constant as the
 * index regardless of the simulation state, also exposes it typed as an integer constant,
 * dispatches to the visitor's known-index overload, and copies itself by building a new operation
 * with the same array type and constant.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public final class KnownIndexArrayElementAccessOperation extends ArrayElementAccessOperation {

  private final IntegerConstant _indexValue;

  public KnownIndexArrayElementAccessOperation(
    RefineableGeneralType arrayType,
    IntegerConstant indexValue) {
    super(arrayType);
    _indexValue = indexValue;
  }

  @Override
  public void accept(IRegionOperationVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public Value getIndexValue(PathSimulationState simulationState) {
    return _indexValue;
  }

  public IntegerConstant getIndexConstant() {
    return _indexValue;
  }

  @Override
  protected ArrayElementAccessOperation createCopy() {
    return new KnownIndexArrayElementAccessOperation(getArrayType(), _indexValue);
  }
}
