package com.ellelia.xtest.testassist.api.testgen.instances;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;

/**
 * Picks a factory method for creating objects of a type; call setContext before choose.
 */
public interface IFactoryMethodChooser {

  /**
   * Chooses a factory method for given object type.
   */
  IModelMethod choose( IModelType objectType );

  /**
   * Sets the test generation context.
   */
  void setContext( ITestGenerationContext context );
}
