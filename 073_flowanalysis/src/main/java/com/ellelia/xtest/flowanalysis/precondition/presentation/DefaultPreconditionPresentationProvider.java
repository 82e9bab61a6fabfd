/*
 * Default text rendering for precondition output, showing types by their name and method calls as
 * a signature; UPresentation falls back to it for any language id with no registered provider.
 */
package com.ellelia.xtest.flowanalysis.precondition.presentation;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelMethod;

public class DefaultPreconditionPresentationProvider implements IPreconditionPresentationProvider
{

  @Override
  public String getTypePresentation( IModelGeneralType type )
  {
    return type.getName();
  }

  @Override
  public String getMethodCallPresentation( IMethodCall methodCall )
  {
    final IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
    final IModelMethod targetMethod = descriptor.getTargetMethod();

    final StringBuilder signatureBuilder = new StringBuilder();

    // Without a target object the qualified name from UModelMethod.getFullMethodName is written;
    // with one, only the bare method name.
    if (descriptor.getTargetObject() == null) {
      signatureBuilder.append( UModelMethod.getFullMethodName( targetMethod, true, true ) );
    }
    else {
      signatureBuilder.append( targetMethod.getName() );
    }

    signatureBuilder.append( "(" );
    // Parameter type names are joined by ", ", so two parameters give name(A, B) and none gives
    // name().
    signatureBuilder.append( UString.concatenate( UModelMethod.toParameterGeneralTypeNames(
        targetMethod.getParameterGeneralTypes() ), ", " ) );
    signatureBuilder.append( ")" );

    return signatureBuilder.toString();
  }
}
