/*
 * An assertion tied to one object state node, which AssertionsGroup uses for grouping.
 */
package com.ellelia.xtest.testassist.api.testgen.assertions;

import com.ellelia.xtest.testassist.api.objectstate.AbstractObjectStateNode;

public interface IAssertionOnState extends IAssertion {
  AbstractObjectStateNode getState ();
}
