package com.ellelia.xtest.testassist.api.flow;

import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;

/**
 * Interface for locating tracked method in UT execution flow. 
 */
public interface ITrackedMethodCallLocator {

  /**
  * Looks for unique element in UT call tree that corresponds to a call chain in given model

  * @param trackedCall Call in root methods model that is tracked
  * @param model The model containing the call being looked for
  * @return The call that corresponds to call from model
  */
 public MethodCall findTrackedCall( MethodCall trackedCall, IModelUnit model ) throws ModelException;

}
