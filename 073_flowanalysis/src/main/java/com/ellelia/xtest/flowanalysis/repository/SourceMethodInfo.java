package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.io.Serializable;

/**
 * Information about a method whose graph was built from its source: exactly one graph.
 */
public abstract class SourceMethodInfo implements IMethodInfo, Serializable {

  private static final long serialVersionUID = 1L;

  public abstract IMethodCfg getCfg();

  @Override
  public abstract ICfgIdentifier[] getCfgIdentifiers();

  @Override
  public abstract int getComplexity();

  @Override
  public IMethodCfg[] getCfgs() {
    IMethodCfg cfg = getCfg();
    // Never null: no graph gives an empty array, and otherwise the array has exactly one element.
    return cfg == null ? new IMethodCfg[0] : new IMethodCfg[] { cfg };
  }

  @Override
  public boolean isRegular() {
    return true;
  }

  /**
   * Tells for each parameter of the method whether the graph assigns it.
   */
  @Override
  public boolean[] getParametersReassigningInformation() {
    IMethodCfg cfg = getCfg();
    // Null here differs from an empty array, which stands for a method with no parameters.
    if( cfg == null || cfg.getMethod() == null ) {
      return null;
    }
    IModelGeneralType[] aParameterTypes = cfg.getMethod().getParameterGeneralTypes();
    // One flag per declared parameter; null parameter types give an empty array and so no flags.
    boolean[] aResult = new boolean[aParameterTypes == null ? 0 : aParameterTypes.length];
    // Every definition in the graph is scanned, so an assignment on any single path marks the
    // parameter.
    for( IControlFlowElement cfe : cfg ) {
      if( !( cfe instanceof IDefinition ) ) {
        continue;
      }
      for( ILValue defined : ( (IDefinition)cfe ).getDefinedVariables() ) {
        if( defined instanceof IParameter ) {
          int index = ( (IParameter)defined ).getIndex();
          // Indexes outside the declared parameters are skipped; for example, index 2 of a
          // two-parameter method sets nothing.
          if( index >= 0 && index < aResult.length ) {
            aResult[index] = true;
          }
        }
      }
    }
    return aResult;
  }
}
