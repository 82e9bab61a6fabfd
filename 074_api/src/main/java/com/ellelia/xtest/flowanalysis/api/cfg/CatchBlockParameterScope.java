package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.IParameter;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Parameter;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Parameter scope that declares a catch clause parameter.
 * 
 */
public final class CatchBlockParameterScope extends ParameterScope {
  private static final long serialVersionUID = 1L;
  
  /**
   * Constructor used only by <code>ICfgReadProcessor</code>.
   */
  public CatchBlockParameterScope() {
    super();
  }

  /**
   * Constructor.
   * 
   * @param method IModelMethod
   *            IModelMethod that the scope belongs to
   * @param global - VariableVisibilityScope that is enclosing this scope 
   * (in terms of visibility)
   */
  public CatchBlockParameterScope(IModelMethod method, VariableVisibilityScope global,
      IModelGeneralType exceptionType, String sExceptionName) {
    super(method, global);
    // A catch clause declares exactly one parameter, at index 0, owned by this scope.
    _aParameters = new IParameter[] { new Parameter(exceptionType, sExceptionName, this, 0) };
  }
  
  public IParameter[] getParameters() {
    return _aParameters;
  }
  
  /**
   * Returns the catch clause parameter.
   */
  public IParameter getParameter() {
    // Fails with a null pointer when the scope came from the no-argument constructor and readScope
    // has not run yet.
    return _aParameters[0];
  }
  
  /**
   * Collection of scope parameter declarations
   */
  private IParameter[]  _aParameters = null;
  
/************************************************************************************/
//
// Serialization related implementations
//
/************************************************************************************/
  
  public void processScope(ICfgProcessor writer){
    super.processScope(writer);
    // Parameters are written after the superclass state.
    writer.processExprArray(_aParameters, _PARAMS);
  }
  
  public void readScope(ICfgReadProcessor reader){
    // Parameters are read before the superclass state, the reverse of processScope, so the reader
    // must locate entries by key rather than by position.
    _aParameters = reader.readExpressionArray(_PARAMS, IParameter.class);
    super.readScope(reader);
  }
  
  private static final String _PARAMS = "params";
}
