package com.ellelia.xtest.flowanalysis.cfg.expression.scope;

import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.language.api.IModelMethod;

//—————————————————————————————————————————————————————————————————————
/**
 * Represents scope of function parameters which is visible only within this specific function
 */
//—————————————————————————————————————————————————————————————————————
public abstract class ParameterScope extends VariableVisibilityScope {
  private static final long serialVersionUID = 1L;
  
  /** For de-serialization. */
  protected ParameterScope() {
    super();
  }
 
  //—————————————————————————————————————————————————————————————————————
  /**
   * Creates new ParameterScope object
   * 
   * @param method corresponding method
   * @param eclosingScope enclosing scope
   */
  protected ParameterScope( IModelMethod method, VariableVisibilityScope eclosingScope ) {
    super( method, eclosingScope );
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Get method parameters
   *
   * @return parameters array
   */
  public abstract IParameter[] getParameters();

  @Override
  public final IScopedVariable[] getMembers() {
    return getParameters();
  }
}
