package com.ellelia.xtest.flowanalysis.cfg.expression.scope;

import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.language.api.IModelMethod;

//—————————————————————————————————————————————————————————————————————
/**
 * Represents scope of local variables in block
 */
//—————————————————————————————————————————————————————————————————————
public abstract class LocalScope extends VariableVisibilityScope {

  private static final long serialVersionUID = 1L;

  /** For de-serialization. */
  protected LocalScope() {
    super();
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Creates new LocalScope object
   * 
   * @param method corresponding method
   * @param eclosingScope enclosing scope
   */
  protected LocalScope( IModelMethod method, VariableVisibilityScope eclosingScope ) {
    // Subclasses own the storage of members; the base class keeps only the method and enclosing
    // scope.
    super( method, eclosingScope );
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Sets all variables defined in this scope.
   *
   * @param aVariables all variables defined in this scope
   */
  public abstract void setMembers( IScopedVariable[] aVariables );
}
