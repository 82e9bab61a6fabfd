package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.testassist.api.model.IModelType;

/**
 * Represents a method invocation to be mocked in a tested method with descriptors of parameter types and returned value type.
 */
public interface IInvocation {

   /**
    * Returns name of the mocked method.
    */
   String getMethodName();

   /**
    * Returns parameter types of the mocked method.
    */
   IModelType[] getParameterTypes();

   /**
    * Returns names of method parameters of the mocked method.
    */
   String[] getParameterNames();

   /**
    * Returns type of value returned by a method.
    */
   IModelType getReturnType();
}
