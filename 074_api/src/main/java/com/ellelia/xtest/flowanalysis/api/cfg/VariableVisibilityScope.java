package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.INamedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IScopedVariable;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.io.Serializable;

//—————————————————————————————————————————————————————————————————————
/**
 * Scope for accessing local, class variable or parameters
 */
//—————————————————————————————————————————————————————————————————————
public abstract class VariableVisibilityScope implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Enclosing scope */
  private VariableVisibilityScope _enclosingScope = null;
  /** Current method ID */
  private IModelId<IModelMethod> _method;

  /** Map key for enclosing scope. */
  private static final String _ENCL_SCOPE = "enclScope"; //$NON-NLS-1$
  /** Map key for current method. */
  private static final String _METHOD = "method"; //$NON-NLS-1$

  /** For de-serialization. */
  public VariableVisibilityScope() {
    // Leaves _method null, so getMethod throws NullPointerException until setMethod or readScope
    // sets it.
    super();
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Creates new VariableVisibilityScope object
   * 
   * @param method current method
   * @param enclosingScope enclosing scope
   */
  protected VariableVisibilityScope( IModelMethod method, VariableVisibilityScope enclosingScope ) {
    // setEnclosingScope can be overridden, so a subclass override runs here before the subclass's
    // own field initializers.
    setEnclosingScope( enclosingScope );
    // Stores an identifier rather than the method model itself; getMethod resolves it again on
    // each call.
    _method = ModelIdFactory.getModelIdentifier(method);
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Gets enclosing scope
   * 
   * @return VariableScope
   */
  //—————————————————————————————————————————————————————————————————————
  public final VariableVisibilityScope getEnclosingScope() {
    return _enclosingScope;
  }

  public final IModelMethod getMethod() {
    return _method.getModel();
  }

  /**
   * Replaces the method identifier only. The enclosing scope and the members are left as they are.
   */
  public final void setMethod( IModelMethod method ) {
    _method = ModelIdFactory.getModelIdentifier(method);
  }

  /**
   * Must not return null, because getMember, toString and readScope all iterate the result.
   */
  public abstract IScopedVariable[] getMembers();

  //—————————————————————————————————————————————————————————————————————
  /**
   * Removes redundant IFAElement objects (which exist only to define scopes) from the
   * organization of the scopes.
   */
  //—————————————————————————————————————————————————————————————————————
  public VariableVisibilityScope getOptimizedScope( IFAElementsStorage storage ) {
    // Rewires only the parent link to its optimized form and keeps this scope in place; subclasses
    // may return a different object.
    setEnclosingScope( storage.getOptimizedScope( getEnclosingScope() ) );
    return this;
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Get variable declared in this scope by name.
   * 
   * @param name variable name
   * @return declared variable object; null is returned if variable not found
   */
  //—————————————————————————————————————————————————————————————————————
  public INamedVariable getMember( String name ) {
    IScopedVariable[] members = getMembers();
    // Members that are not INamedVariable are skipped; the first name match wins, and a null name
    // argument never matches.
    for (int i = 0; i < members.length; i++) {
      IScopedVariable variable = members[i];
      if( variable instanceof INamedVariable ) {
        INamedVariable namedVar = (INamedVariable)variable;
        // A member whose getName() returns null throws NullPointerException here.
        if( namedVar.getName().equals( name ) ) {
          return namedVar;
        }
      }
    }
    return null;
  }

  //—————————————————————————————————————————————————————————————————————
  // @see Object#toString()
  @Override
  public String toString() {
    // Gives one line per member, each followed by a line separator. A scope with no members gives
    // an empty string.
    StringBuilder sb = new StringBuilder();
    IScopedVariable[] aVariables = getMembers();
    for (int i = 0; i < aVariables.length; i++) {
      IScopedVariable variable = aVariables[i];
      sb.append( variable.toString() );
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

  //—————————————————————————————————————————————————————————————————————
  /**
   * Sets enclosing scope
   * 
   * @param encScope enclosing scope
   */
  //—————————————————————————————————————————————————————————————————————
  public void setEnclosingScope( VariableVisibilityScope encScope ) {
    // Also called from the constructor and from getOptimizedScope. Passing null leaves the scope
    // with no enclosing scope.
    _enclosingScope = encScope;
  }
  
  public void processScope( ICfgProcessor writer )  {
    // The write order, enclosing scope then method, is the order readScope reads them back.
    writer.processScope( _enclosingScope, _ENCL_SCOPE );
    writer.processModelId( _method, _METHOD  );
  }
  
  /**
   * The keys must match the ones written by processScope.
   */
  public void readScope( ICfgReadProcessor reader )  {
    _enclosingScope = reader.readScope( _ENCL_SCOPE );
    _method = reader.readModel( _METHOD );

    // Reattaches each deserialized member to this scope instance, so subclasses must have their
    // members loaded before calling this method.
    for (IScopedVariable variable : getMembers()) {
      variable.setScope(this);
    }
  }  
  
  /**
   * Equality stays object identity, so two scopes with the same method and members are still
   * different keys.
   */
  @Override
  public boolean equals( Object obj ) {
    return super.equals( obj );
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

}
