/*
 * Renders model types and method-call targets as C++-style text for precondition presentation,
 * building each string in one StringBuilder through the UCppModelElementName helpers. A call
 * target is written as its package, then its declaring type for static members, then its name,
 * template arguments, an opening parenthesis and the parameter types, with "::" after each scope
 * part.
 */
package com.ellelia.xtest.cpp.flowanalyzer.precondition;

import com.ellelia.xtest.cpp.flowanalyzer.language.UCppModelElementName;
import com.ellelia.xtest.cpp.flowanalyzer.language.api.ICppModelMethod;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.precondition.argument.presentation.IPreconditionPresentationProvider;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

public class CppPreconditionPresentationProvider implements IPreconditionPresentationProvider {

  @Override
  public String getTypePresentation( IModelGeneralType type ) {
    final StringBuilder sb = new StringBuilder();
    UCppModelElementName.appendGeneralType( sb, type );
    return sb.toString();
  }

  @Override
  public String getMethodCallPresentation( IMethodCall call ) {
    // The text describes the called method itself and not the call's actual arguments, so only the
    // target's package, type, flags and declared parameter types are used.
    final IModelMethod method = call.getTargetMethod();
    StringBuilder sb = new StringBuilder();

    final IModelType declaringType = method.getDeclaringType();
    final long methodFlags = method.getFlags();

    final IModelPackage userPackage = method.getPackage();
    // A method with no package gets no leading scope prefix.
    if (userPackage != null) {
      sb.append( userPackage.getName() );
      sb.append( "::" ); //$NON-NLS-1$
    }

    //if type is not null, it is not function
    if ((declaringType != null) && (UFlags.isStatic( methodFlags ))) {
      // The type prefix is written only for static members, so a static f in type A of package n
      // starts as n::A::f( while a non-static f there starts as n::f(.
      UCppModelElementName.appendGeneralType( sb, declaringType.toGeneralType() );
      sb.append( "::" ); //$NON-NLS-1$
    }

    sb.append( method.getName() );
    // Only the C++ method model carries template arguments, so other method models print without
    // them.
    if (method instanceof ICppModelMethod) {
      UCppModelElementName.appendTemplateArguments( sb, ((ICppModelMethod)method).getTemplateArguments() );
    }
    sb.append( "(" ); //$NON-NLS-1$

    // The helper writes the parameter types after the opening parenthesis, using the method flags
    // and the false argument as given.
    UCppModelElementName.appendMethodParameters( sb, method.getParameterGeneralTypes(), methodFlags, false );

    return sb.toString();
  }

}
