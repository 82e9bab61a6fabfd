/*
 * An invocations path exposing child paths of the same kind, so paths can nest.
 */
package com.ellelia.xtest.testassist.api.testgen.preconditions;

import java.util.Set;

public interface IInvocationsPathWithChildren extends IInvocationsPath {
    Set<? extends IInvocationsPathWithChildren> getChildren();
}
