/*
 * ITerminatorsMap whose two matchers, for terminators and for possible terminators, are both the
 * shared FalseMethodMatcher instance, so no matcher objects are created per call. Only INSTANCE
 * exists, since the constructor is private.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelDescriptor;

final public class DummyTerminatorsMap implements ITerminatorsMap {
  private DummyTerminatorsMap() {
  }

  public AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher()
  {
    return FalseMethodMatcher.INSTANCE;
  }

  public static DummyTerminatorsMap INSTANCE = new DummyTerminatorsMap();

  public AbstractMethodMatcher<IModelDescriptor> getPossibleTerminatorMatcher() {
    return FalseMethodMatcher.INSTANCE;
  }
}
