/*
 * A do-nothing ISimulatorExtension: every hook leaves the simulation state, regions and types
 * unchanged. No type is listed as keeping its value when passed to an unknown method. The private
 * constructor means INSTANCE is the only object this class creates.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;

public final class DummySimulatorExtension implements ISimulatorExtension {

  private DummySimulatorExtension() {
  }
  
  @Override
  public void clear() {}

  @Override
  public void updateSimulationStateForCfg( SimulationState simulationState,
                                           IMethodCfg cfg )
  {}

  @Override
  public void updateComponentType( ArrayRegion region, IModelGeneralType modelType )
  {}

  @Override
  public void updateType( RefineableGeneralType type,
                          IModelType typeToIgnore )
  {}

  @Override
  public void updateType( RefineableType type, IModelType typeToIgnore )
  {}
  
  /**
   * The instance of {@link ISimulatorExtension}.
   */
  public static ISimulatorExtension INSTANCE = new DummySimulatorExtension();
  
  @Override
  public String[] getTypesRetainingValueWhenPassedToUnknownMethod() {
    // An empty array, so callers treat no type as retaining its value.
    return UString.EMPTY;
  }
}
