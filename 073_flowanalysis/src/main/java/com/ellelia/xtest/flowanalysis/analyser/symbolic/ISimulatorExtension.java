package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;

/**
 * Plug-in hooks letting language-specific code follow simulation state and type refinements.
 */
public interface ISimulatorExtension {

  /**
   * Method is responsible for updating state of extension for given simulation state for given CFG.
   */
  void updateSimulationStateForCfg( SimulationState simulationState, IMethodCfg cfg );

  /**
   * Resets the extension's state before it is reused.
   */
  void clear();

  void updateType( RefineableType refineableType, IModelType newModelType );

  void updateType( RefineableGeneralType refineableGeneralType, IModelType newModelType );

  void updateComponentType( ArrayRegion region,
      IModelGeneralType newModelComponentType );

  /**
   * Returns names of types whose values are retained when passed to an unknown method.
   */
  String[] getTypesRetainingValueWhenPassedToUnknownMethod();
}
