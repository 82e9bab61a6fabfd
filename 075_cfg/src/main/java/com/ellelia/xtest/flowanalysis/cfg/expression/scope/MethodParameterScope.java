/*
 * Builds the outermost parameter scope of a method, with no enclosing scope, and gets its
 * parameters from a factory that pairs each declared type with the name at the same position. The
 * nested factory's two protected hooks let subclasses change each parameter's type and flags while
 * the loop stays the same. Writing emits the base data, then the parameter array. Reading takes
 * the array first, so that the base readScope can reattach each parameter to this scope.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.scope;

import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.List;

//—————————————————————————————————————————————————————————————————————
/**
 * Represents scope of parameters passed to method
 */
//—————————————————————————————————————————————————————————————————————
public class MethodParameterScope extends ParameterScope {
  private static final long serialVersionUID = 1L;

  private IParameter[] _aParameters;
  //—————————————————————————————————————————————————————————————————————
  /**
   * Map key for parameters.
   */
  private static final String _PARAMS = "params"; //$NON-NLS-1$

  /** For de-serialization. */
  public MethodParameterScope() {
    super();
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Creates new MethodParameterScope object
   * 
   * @param method corresponding method
   * @param parametersFactory factory creating list of method parameters
   */
  public MethodParameterScope( IModelMethod method, MethodParametersFactory parametersFactory) {
    // A null enclosing scope makes this the root of the scope chain.
    super( method, null );
    // With a null factory the array stays null until readScope assigns it.
    if (parametersFactory != null) {
      _aParameters = parametersFactory.createParameters(this);
    }   
  }

  //—————————————————————————————————————————————————————————————————————
  @Override
  public IParameter[] getParameters() {
    return _aParameters;
  }
  
  //—————————————————————————————————————————————————————————————————————
  @Override
  public void processScope( ICfgProcessor writer ) {
    super.processScope( writer );
    writer.processExprArray( _aParameters, _PARAMS );
  }

  @Override
  public void readScope( ICfgReadProcessor reader )  {
    _aParameters = reader.readExpressionArray( _PARAMS, IParameter.class );
    super.readScope( reader );
  }
  
  //—————————————————————————————————————————————————————————————————————
  /**
   * Creator for parameters
   */
  public static class MethodParametersFactory {
    
    protected final IModelGeneralType[] _parameterTypes;
    protected final String[] _parameterNames;
    
    //—————————————————————————————————————————————————————————————————————
    
    public MethodParametersFactory(IModelMethod method) {
      // Takes the types and names from the model method in their declared order.
      this(method.getParameterGeneralTypes(), method.getParameterNames());
    }
    
    //—————————————————————————————————————————————————————————————————————

    public MethodParametersFactory(IModelGeneralType[] parameterTypes, String[] parameterNames) {
      _parameterTypes = parameterTypes;
      _parameterNames = parameterNames;
    }
    
    //—————————————————————————————————————————————————————————————————————
    
    public IParameter[] createParameters(MethodParameterScope scope) {
      // No types returns the shared empty array and skips building the list.
      if (_parameterTypes.length == 0) {
        return IParameter.EMPTY;
      }

      List<IParameter> parameters = new ArrayList<IParameter>();
      int regularParamsCount = _parameterTypes.length;

      // Names are indexed in step with types, so the names array needs at least as many entries as
      // there are types. Example: types {int, String} and names {a, b} give a at position 0 and b
      // at position 1, each with flags 0 by default.
      for (int i = 0; i < regularParamsCount; i++) {
        parameters.add(new Parameter(convertParameterType(_parameterTypes[i]),
                                     _parameterNames[i],
                                     scope,
                                     getParameterFlags(_parameterTypes[i]),
                                     i));
      }

      // Passing the empty array makes toArray allocate an IParameter array of the list's size.
      return parameters.toArray( IParameter.EMPTY );
    }
    
    //—————————————————————————————————————————————————————————————————————
    
    protected IModelGeneralType convertParameterType(IModelGeneralType type) {
      // Returns the type unchanged by default; a subclass may override it to map each declared
      // type.
      return type;
    }
    
    //—————————————————————————————————————————————————————————————————————
    
    protected long getParameterFlags(IModelGeneralType type) {
      // Returns no flags by default; a subclass may return flags chosen from the parameter's type.
      return 0;
    }
  }
}
