/*
 * Base for scopes whose members are exactly their parameters: getMembers is final and returns
 * getParameters, so subclasses supply only the parameter array and cannot report other members.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.IParameter;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IScopedVariable;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Parameter scope is parent scope for parameters.
 */
public abstract class ParameterScope extends VariableVisibilityScope {

  private static final long serialVersionUID = 1L;
  
  protected ParameterScope() {
    super();
  }

  protected ParameterScope( IModelMethod method, VariableVisibilityScope enclosingScope ) {
    super( method, enclosingScope );
  }

  public abstract IParameter[] getParameters();

  @Override
  public final IScopedVariable[] getMembers() {
    return getParameters();
  }

}
