package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;

/**
 * Element that writes at most one variable.
 */
public interface ISingleDefinition extends IDefinitionCfe {
    /**
     * Returns definition of the only variable written by this statement.
     *
     * @return definition of the written variable. It cannot be null, but may be {@link ILValue#NONE}
     * (when no variables are written)
     */
    ILValue getDefinedVariable();
}
