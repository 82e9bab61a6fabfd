/*
 * Generates the code that creates and prepares object instances for a test. An instance can be
 * built from a type or from a unit, with a variable name, preconditions and extra local names to
 * check passed in. Both paths return an InstanceContext holding the produced lines. Separate
 * methods emit additional setup after creation and the code for a method call's arguments.
 */
package com.ellelia.xtest.testassist.api.testgen.instances;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.preconditions.ITestPreconditions;

import java.util.Collection;
import java.util.List;

public interface IInstanceGenerator {
  /**
   * Type-based variant: doAdditionalSetup lets the caller turn extra setup on or off, and
   * instanceFlow lists the methods involved.
   */
  InstanceContext generateInstance( IModelType instanceType, IModelMethod[] instanceFlow,
                                    String instanceVarName, boolean doAdditionalSetup,
                                    ITestPreconditions preconditions, ITestGenerationContext generationContext,
                                    Collection<String> additionalLocalsToCheck ) throws ModelException;

  /**
   * Unit-based variant without the doAdditionalSetup switch; keyPoints takes the place of
   * instanceFlow.
   */
  InstanceContext generateInstance( IModelUnit instanceUnit, IModelMethod[] keyPoints,
                                    String instanceVarName, ITestPreconditions preconditions,
                                    ITestGenerationContext generationContext,
                                    Collection<String> additionalLocalsToCheck ) throws ModelException;

  /**
   * Returns the additional setup as plain code lines rather than an InstanceContext, driven by the
   * given IInitMethodChooser and call count.
   */
  List<String> makeAdditionalSetup( String instanceVarName, IInitMethodChooser initMethodChooser,
                                    ITestPreconditions preconditions, int callCount,
                                    ITestGenerationContext testGenerationContext )
    throws ModelException;

  /**
   * Generates code for call arguments.
   *
   * @param signature of the called method
   * @param args arguments to make
   * @return generated code lines
   */
  List<String> generateCallArguments( IModelUnit instanceUnit, IModelMethod signature, String[] args,
                                      ITestPreconditions preconditions, IInstanceProviderContext providerContext,
                                      ITestGenerationContext generationContext ) throws ModelException;
}
