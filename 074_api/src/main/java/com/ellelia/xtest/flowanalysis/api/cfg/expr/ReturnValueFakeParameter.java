/*
 * Lvalue standing for a method's returned value, exposed as the parameter at index 0 so that a
 * fake-parameter call can treat the return slot like an argument. Its scope is set by the typed
 * constructor or later through setScope; the reader constructor leaves it unset.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.ParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.UMessageFormatter;
import com.ellelia.xtest.language.api.IModelGeneralType;

public class ReturnValueFakeParameter extends SimpleLValue implements IParameter {
  
  private static final long serialVersionUID = 1L;

  private VariableVisibilityScope _scope;

  public ReturnValueFakeParameter(ICfgReadProcessor reader) {
    super(reader);
  }
  
  public ReturnValueFakeParameter(IModelGeneralType type, ParameterScope scope) {
    super(type);
    _scope = scope;
  }

  @Override
  public int getIndex() {
    return 0;
  }
  
  @Override
  public VariableVisibilityScope getScope() {
    return _scope;
  }
  
  @Override
  public final void setScope(VariableVisibilityScope scope) {
    _scope = scope;
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }
  
  @Override
  public String toString(){
    // The scope must be a ParameterScope here, because its method supplies the returned-value
    // name.
    return UMessageFormatter.formatReturnedValueName(((ParameterScope) getScope()).getMethod());
  }
}
