/*
 * Computes the value of a variable referenced in some text, using the given service context.
 */
package com.ellelia.xtest.common.api.variables;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

public interface IDynamicVariableResolver {

    String resolveValue(String text, String var, IParasoftServiceContext parasoftCtx);

}
