package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.model.ModelException;

import java.util.List;

/**
 * Service responsible for collecting invocations in a method to be mocked.
 */
public interface IInvocationsCollector {

   /**
    * Collects invocations in a method of one of tested method arguments.
    */
   List<IInvocation> collectInvocationsOnArg(IModelMethod testedMethod, int iArgIndex) throws ModelException;

   /**
    * Collects invocations in a method on values of the given type.
    */
   List<IInvocation> collectInvocationsOnType(IModelMethod testedMethod, IModelType modelType) throws ModelException;
}
