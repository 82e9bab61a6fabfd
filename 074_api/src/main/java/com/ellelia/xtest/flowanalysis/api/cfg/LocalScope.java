/*
 * A visibility scope whose variables are set after construction, through the abstract setMembers
 * that each subclass implements.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.IScopedVariable;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Visibility scope that allows adding variables.
 *
 */
public abstract class LocalScope extends VariableVisibilityScope {
    private static final long serialVersionUID = 1L;

    protected LocalScope() { }

    /**
     * Hands the method and the enclosing scope to the parent scope.
     */
    protected LocalScope(IModelMethod method,  VariableVisibilityScope enclosingScope) {
        super(method, enclosingScope);
    }

    public abstract void setMembers(IScopedVariable[] members);
}
