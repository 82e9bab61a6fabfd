/*
 * Service that supplies creation code for certain types. hasInstance tells whether it covers a
 * type, and getRawInstance returns one string for it. getAssignedInstance returns full lines that
 * assign the instance to a named variable, optionally with additional setup, and it shares an
 * IInstanceProviderContext for bookkeeping.
 */
package com.ellelia.xtest.testassist.api.testgen.instances;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.preconditions.ITestPreconditions;

import java.util.List;

public interface IInstancesProvider extends IParasoftService {

  /**
   * Checks whether instance creation code is available.
   * @return {@code true} if this provider provides instance for given type, {@code false} otherwise
   */
  boolean hasInstance( IModelType instanceType, ITestGenerationContext generationContext ) throws ModelException;

  String getRawInstance( IModelType instanceType, ITestGenerationContext generationContext ) throws ModelException;

  List<String> getAssignedInstance( IModelType instanceType, String instanceVarName, boolean doAdditionalSetup,
                                    IInstanceProviderContext providerContext,
                                    ITestPreconditions preconditions, ITestGenerationContext generationContext )
    throws ModelException;
}
