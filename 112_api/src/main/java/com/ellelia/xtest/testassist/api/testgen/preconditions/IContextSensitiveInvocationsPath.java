/*
 * An invocations path that can return a counterpart of itself for another model context.
 */
package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelContext;

public interface IContextSensitiveInvocationsPath extends IInvocationsPath {
    IContextSensitiveInvocationsPath changeContext(IModelContext newContext);
}
