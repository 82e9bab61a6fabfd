/*
 * Language-neutral presentation used as the fallback provider. Types print as their bare name, and
 * method calls print as a signature made from the target method's name and its declared parameter
 * type names.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.presentation;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelMethod;

public class DefaultPreconditionPresentationProvider implements IPreconditionPresentationProvider {

  @Override
  public String getTypePresentation( IModelGeneralType type ) {
    return type.getName();
  }

  @Override
  public String getMethodCallPresentation( IMethodCall methodCall ) {
    IModelMethod targetMethod = methodCall.getTargetMethod();
    StringBuilder signatureBuilder = new StringBuilder();
    // A call with no target object is treated as static and gets the full method name, with both
    // flags set. Instance calls print only the simple name.
    if( methodCall.getTargetObject() == null ) {
      // static method
      signatureBuilder.append( UModelMethod.getFullMethodName( targetMethod, true, true ) );
    }
    else {
      signatureBuilder.append( targetMethod.getName() );
    }

    // Declared parameter types are listed, not the call's actual arguments. For example, an
    // instance call to foo with parameter types int and String yields foo(int, String).
    signatureBuilder.append( "(" );
    signatureBuilder.append( UString.concatenate(
      UModelMethod.toParameterGeneralTypeNames( targetMethod.getParameterGeneralTypes() ), ", " ) );
    signatureBuilder.append( ")" );

    return signatureBuilder.toString();
  }

}
