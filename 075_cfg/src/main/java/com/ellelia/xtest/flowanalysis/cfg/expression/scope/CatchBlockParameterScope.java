/*
 * Holds the single exception variable of a catch clause as a parameter scope at position 0. It
 * writes the one-element array after the base scope data and reads it back before the base data.
 * The constructor builds the parameter with this scope as its owner, while the de-serialization
 * constructor leaves the array null until readScope fills it.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.scope;

import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

//—————————————————————————————————————————————————————————————————————
/**
 * Scope for catch block variables
 */
//—————————————————————————————————————————————————————————————————————
public final class CatchBlockParameterScope extends ParameterScope {
  private static final long serialVersionUID = 1L;

  private IParameter[] _aParameters = null;
  private static final String _PARAMS = "params"; //$NON-NLS-1$

  /** For de-serialization. */
  public CatchBlockParameterScope() {
    super();
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Creates new CatchBlockParameterScope object
   * 
   * @param method corresponding method
   * @param enclosingScope enclosing scope
   * @param exceptionType variable type
   * @param sExceptionName name of the exception parameter
   */
  public CatchBlockParameterScope(IModelMethod method, VariableVisibilityScope enclosingScope, IModelGeneralType exceptionType, String sExceptionName) {
    super(method, enclosingScope);
    // The parameter gets this scope as its owner and position 0, since a catch clause declares
    // exactly one variable.
    _aParameters = new IParameter[] { new Parameter(exceptionType, sExceptionName, this, 0) };
  }
  
  //—————————————————————————————————————————————————————————————————————
  @Override
  public IParameter[] getParameters() {
    return _aParameters;
  }

  public IParameter getParameter() {
    // Always element 0 of the one-element array; while the array is still null, as after the
    // no-argument constructor, this throws NullPointerException.
    return _aParameters[0];
  }

  //—————————————————————————————————————————————————————————————————————
  @Override
  public void processScope( ICfgProcessor writer ) {
    super.processScope( writer );
    writer.processExprArray( _aParameters, _PARAMS );
  }

  @Override
  public void readScope( ICfgReadProcessor reader )  {
    // Parameters are read before super.readScope because the base method walks getMembers(), which
    // returns this array, and sets each member's scope to this one; in the other order that loop
    // would see null.
    _aParameters = reader.readExpressionArray( _PARAMS, IParameter.class );
    super.readScope( reader );
  }
}
