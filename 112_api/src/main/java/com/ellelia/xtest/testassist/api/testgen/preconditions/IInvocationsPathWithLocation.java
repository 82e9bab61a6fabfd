package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelUnit;

import java.util.List;

/**
 * A set of locations within the method, where a certain invocation path arises
 */
public interface IInvocationsPathWithLocation extends IInvocationsPath {

  /**
   * Locations within the method, where the invocation in this path can be found
   */
  List<IModelUnit> getInvocationLocations();
}
