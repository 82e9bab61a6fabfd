/*
 * Local scope whose variable set can change while the graph is being built. Variables are added,
 * removed or replaced in a LinkedHashSet that keeps insertion order, and getMembers copies them
 * into an array. getOptimizedScope first optimizes the enclosing scope through the storage. Unless
 * setUnused was called, it then wraps those members in a read-only scope on top of that; otherwise
 * it returns the enclosing result directly. Writing the scope out through processScope is
 * rejected.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.LocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.ROLocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IScopedVariable;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Enables changing set of variables in scope.
 */
public class ChangeableLocalScope
  extends LocalScope
{
  private static final long serialVersionUID = 1;


  
  
  /**
   * Insertion order is kept so that getMembers returns variables in the order they were added. A
   * variable added twice is held once.
   */
  private Set<IScopedVariable> _variables = new LinkedHashSet<IScopedVariable>();
  
  private boolean _isEmpty = false;


  
  
  public ChangeableLocalScope (IModelMethod method,
                               VariableVisibilityScope enclosingScope)
  {
    super (method, enclosingScope);
  }
  
  
  
  
  @Override
  public IScopedVariable[] getMembers()
  {
    if (_variables != null)
    {
      return _variables.toArray(new IScopedVariable[_variables.size()]);
    }
    
    return IScopedVariable.EMPTY;
  }
  
  @Override
  public VariableVisibilityScope getOptimizedScope (IFAElementsStorage storage)
  {
    // The enclosing scope is optimized first. When this scope is marked unused it adds no layer of
    // its own, and the result is just that enclosing scope.
    VariableVisibilityScope result = storage.getOptimizedScope(getEnclosingScope());
    if (!_isEmpty){
      result = new ROLocalScope(getMethod(), result, getMembers());
    }
    
    return result;
  }
  
  /**
   * Adds new variable to the end of variable list represented by the scope.
   */
  public void addVariable (IScopedVariable var){
    _variables.add(var);
  }

  /**
   * Removes given variable from this scope
   */
  public void removeVariable( IScopedVariable var ) {
   _variables.remove( var );
  }

  /**
   * All scope members have been optimized.
   */
  public void setUnused() {
    _isEmpty = true;
  }

  @Override
  public void setMembers(IScopedVariable[] aVariables) {
    // Replaces the whole set. Duplicates in the array collapse to their first occurrence, and the
    // order is kept.
    _variables = new LinkedHashSet<IScopedVariable>(Arrays.asList( aVariables ));
  }
  
  @Override
  public void processScope(ICfgProcessor writer){
    // scope is not for serialization
    throw new UnsupportedOperationException();
  }
}
