package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Abstract class representation of variables which are connected with specified {@link VariableVisibilityScope}.
 */
public abstract class ScopedVariable extends NamedVariable implements IScopedVariable {

  protected ScopedVariable(final ICfgReadProcessor reader) {
    super(reader);
  }

  /**
   * Initialize new instance with given type, name, scope and flags.
   *
   * @param type The expression's data type
   * @param name The expression's name
   * @param scope The expression's scope
   * @param flags The variable flags
   */
  protected ScopedVariable(final IModelGeneralType type, final String name, final VariableVisibilityScope scope,
                           final long flags) {
    super(type, name, flags);
    // Only the building constructor sets the scope. The reading constructor leaves it as the
    // superclass left it, so deserialized variables depend on that state.
    _scope = scope;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final VariableVisibilityScope getScope() {
    return _scope;
  }

  /**
   * Sets variable scope
   * @param scope new scope
   */
  @Override
  public final void setScope(final VariableVisibilityScope scope) {
    _scope = scope;
  }

  /**
   * Intern variable name after deserialization.
   * 
   * @return This object.
   */
  protected Object readResolve() {
    // Interning the name lets deserialized variables share name strings with live ones. The same
    // object is still returned, not a cached instance.
    internName();

    return this;
  }

  /**
   * This field is public and mutable. setScope and direct writes both change the scope seen by
   * getScope.
   */
  public VariableVisibilityScope _scope;

  private final static long serialVersionUID = 1L;
}
