/*
 * Holds a method's parameters as a scope: the constructor passes the method to the parent with no
 * enclosing scope and asks the factory to build one parameter per declared type, each pointing
 * back at this scope with its position. The parameter array is written after the parent's data
 * under its own key and read back by that key. A factory subclass can change parameter types
 * through convertParameterType before parameters are built.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.IParameter;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Parameter;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Special {@link ParameterScope} for methods.
 */
public class MethodParameterScope extends ParameterScope {

  private static final long serialVersionUID = 1L;

  private IParameter[] _aParameters;
  private static final String _PARAMS = "params"; // $NON-NLS-1$

  /**
   * Leaves the parameters null until readScope fills them.
   */
  public MethodParameterScope() {
    super();
  }

  public MethodParameterScope( IModelMethod method, MethodParametersFactory parametersFactory ) {
    super( method, null );
    
    // With a null factory the parameters stay null, so getParameters returns null rather than an
    // empty array.
    if(parametersFactory != null) {
      _aParameters = parametersFactory.createParameters( this );
    }
  }

  @Override
  public IParameter[] getParameters() {
    return _aParameters;
  }
  
  @Override
  public void processScope( ICfgProcessor writer ) {
    super.processScope( writer );
    writer.processExprArray( _aParameters, _PARAMS );
  }
  
  @Override
  public  void readScope( ICfgReadProcessor reader ) {
    // Parameters are read before the parent's fields, the reverse of processScope; the reader
    // looks values up by key.
    _aParameters = reader.readExpressionArray( _PARAMS, IParameter.class );
    super.readScope( reader );
  }
  
  public static class MethodParametersFactory {

    protected final IModelGeneralType[] _parameterTypes;
    protected final String[] _parameterNames;
    
    public MethodParametersFactory( IModelMethod method ) {
      this( method.getParameterGeneralTypes(),
            method.getParameterNames() );
    }
    
    public MethodParametersFactory( IModelGeneralType[] parameterTypes, 
                                    String[] parameterNames ) {
      _parameterTypes = parameterTypes;
      _parameterNames = parameterNames;
    }
  
    /**
     * Builds one Parameter per type, pairing type i with name i and index i, so names must be at
     * least as many as types. Example: types (int, String) with names (a, b) give a at index 0 and
     * b at index 1; no types give the shared IParameter.EMPTY.
     */
    public IParameter[] createParameters( MethodParameterScope scope ) {
      if( _parameterTypes.length == 0 ) {
        return IParameter.EMPTY;
      }
      
      List<IParameter> parameters = new ArrayList<IParameter>();
      int regularParamsCount = _parameterTypes.length;
  
      for( int i = 0; i < regularParamsCount; ++i ) {
        parameters.add( new Parameter( convertParameterType( _parameterTypes[ i ] ), _parameterNames[ i ], scope, i ) );
      }
  
      // Passing the empty array lets toArray allocate a correctly sized IParameter array.
      return parameters.toArray( IParameter.EMPTY );
    }

    /**
     * Identity hook; subclasses can override it to replace each type before its parameter is
     * created.
     */
    protected IModelGeneralType convertParameterType( IModelGeneralType type ) {
      return type;
    }
    
  }

}
