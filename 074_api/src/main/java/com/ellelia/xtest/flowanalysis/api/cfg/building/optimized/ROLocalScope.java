package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.LocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IScopedVariable;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Local scope holding its declared variables.
 */
public class ROLocalScope extends LocalScope {

  /**
   * Scope whose member variables point back to it once construction has run.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Variables declared in the scope.
   */
  private IScopedVariable[] _variables = null;

  private static final String _VARS = "vars";

  /**
   * Required during deserialization.
   */
  public ROLocalScope(){
  }

  /**
   * Create a new local scope.
   * @param method the method containing the scoped code.
   * @param enclosingScope the enclosing scope.
   * @param variables the variables declared within the scope.
   */
  public ROLocalScope( IModelMethod method, VariableVisibilityScope enclosingScope, IScopedVariable[] variables ) {
    super( method, enclosingScope );
    _variables = variables;
    // Each variable is bound to this scope; the array is kept rather than copied, and a null array
    // throws here.
    for( int i = 0; i < _variables.length; ++i ) {
      _variables[ i ].setScope( this );
    }
  }

  /**
   * {@inheritDoc}
   */
  public IScopedVariable[] getMembers() {
    return _variables;
  }

  /**
   * {@inheritDoc}
   */
  public void setMembers( IScopedVariable[] aVariables ) {
    // Unlike the constructor, this does not set the scope on the new variables.
    _variables = aVariables;
  }
  
  @Override
  public void processScope( ICfgProcessor writer ){
    super.processScope( writer );
    // Variables are written after the superclass data.
    writer.processExprArray( _variables, _VARS );
  }

  @Override
  public void readScope( ICfgReadProcessor reader ){
    // Variables are read before the superclass data although processScope writes them after it, so
    // this order differs from the write order.
    _variables = reader.readExpressionArray( _VARS, IScopedVariable.class );
    super.readScope( reader );
  }
}
