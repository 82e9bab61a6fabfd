/*
 * Adapts a method descriptor for calls that carry a fake parameter. Index 0 maps to the callee's
 * returned value, each later index shifts down by one, and the returned value itself reports
 * NOT_AFFECTED.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.language.api.models.IMethodDescriptor;

public class UMethodCall {
  public static IMethodDescriptor wrapMethodDescriptor(IMethodCall call, IMethodDescriptor descriptor){
    // A null descriptor passes through unchanged.
    if(descriptor != null && call.hasFakeParameter()){
      return new FakeParameterMethodCallDescriptor(descriptor); 
    }
    return descriptor;
  }
  
  private static class FakeParameterMethodCallDescriptor implements IMethodDescriptor{
    private final IMethodDescriptor _methodDescriptor;
    
    public FakeParameterMethodCallDescriptor(IMethodDescriptor descriptor){
      _methodDescriptor = descriptor;
    }
    
    @Override
    public LValueDescriptor getParameterDescriptor(int parameterIndex) {
      // For example, index 2 reads the wrapped parameter 1, and index 0 reads the wrapped returned
      // value.
      return parameterIndex > 0
             ? _methodDescriptor.getParameterDescriptor(parameterIndex - 1)
             : _methodDescriptor.getReturnedValueDescriptor();
    }

    @Override
    public LValueDescriptor getReturnedValueDescriptor() {
      return LValueDescriptor.NOT_AFFECTED;
    }

    @Override
    public LValueDescriptor getThisValueDescriptor() {
      return _methodDescriptor.getThisValueDescriptor();
    }
  }
}
