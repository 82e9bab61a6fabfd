/*
 * Collects a block's local variables in insertion order while the flow graph is built. On
 * optimization it either replaces itself with a ROLocalScope built over a snapshot of those
 * variables, or, once marked unused, drops out so that its optimized enclosing scope takes its
 * place. processScope throws UnsupportedOperationException, so instances of this class are never
 * written.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.scope;

import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROLocalScope;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

//—————————————————————————————————————————————————————————————————————
/**
 * Helper class not serialized
 */
//—————————————————————————————————————————————————————————————————————
public class ChangeableLocalScope extends LocalScope {
  private static final long serialVersionUID = 1L;

  /** List of all variables in this scope */
  private Set<IScopedVariable> _variables = new LinkedHashSet<IScopedVariable>();
  /**
   * Set by setUnused; when true, getOptimizedScope leaves this scope out of the optimized chain
   * entirely.
   */
  private boolean _isEmpty = false;

  //—————————————————————————————————————————————————————————————————————
  /**
   * Creates new ChangeableLocalScope object
   * 
   * @param method corresponding method
   * @param enclosingScope enclosing scope
   */
  public ChangeableLocalScope( IModelMethod method, VariableVisibilityScope enclosingScope ) {
    super( method, enclosingScope );
  }

  //—————————————————————————————————————————————————————————————————————

  @Override
  public IScopedVariable[] getMembers() {
    if( _variables != null ) {
      // Returns a fresh array copy, so later addVariable or removeVariable calls do not change
      // arrays already handed out.
      return _variables.toArray( new IScopedVariable[_variables.size()] );
    }

    return IScopedVariable.EMPTY;
  }
  
  @Override
  public VariableVisibilityScope getOptimizedScope( IFAElementsStorage storage ) {
    // The enclosing chain is optimized first through the storage; unlike the base class version,
    // this object's own enclosing field is left unchanged.
    VariableVisibilityScope result = storage.getOptimizedScope( getEnclosingScope() );
    if( !_isEmpty ) {
      result = new ROLocalScope( getMethod(), result, getMembers() );
    }
    
    return result;
  }

  //—————————————————————————————————————————————————————————————————————

  public void addVariable( IScopedVariable var ) {
    _variables.add( var );
  }

  public void removeVariable( IScopedVariable var ) {
    _variables.remove( var );
  }

  public void setUnused() {
    _isEmpty = true;
  }

  @Override
  public void setMembers( IScopedVariable[] aVariables ) {
    // Replaces the whole set, and duplicates in the input collapse to one entry that keeps its
    // first position.
    _variables = new LinkedHashSet<IScopedVariable>( Arrays.asList( aVariables ));
  }

  @Override
  public void processScope( ICfgProcessor writer ) {
    throw new UnsupportedOperationException();
  }
}
