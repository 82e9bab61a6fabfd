/*
 * Records types as instantiated and answers whether a given type was already recorded.
 */
package com.ellelia.xtest.testassist.api.testgen.instances;

import com.ellelia.xtest.testassist.api.model.IModelType;

public interface IInstanceProviderContext {
  boolean wasInstantiated( IModelType type );

  void addInstantiated( IModelType type );
}
