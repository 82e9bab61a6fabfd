/*
 * Yields the assertion code entries for an assertion, given a comment string.
 */
package com.ellelia.xtest.testassist.api.testgen.assertions;

import java.util.List;

public interface IAssertion {
  List<? extends IAssertionCode> getAssertionCode( String comment );
}
