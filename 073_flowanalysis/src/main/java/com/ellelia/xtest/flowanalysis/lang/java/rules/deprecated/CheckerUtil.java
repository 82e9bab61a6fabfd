/*
 * Provides static helpers that relate a tracked variable to flow elements: whether an element
 * defines it, whether a called method could reach it through this, and which call argument it
 * hangs from. The private constructor prevents instances.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.language.api.IModelType;

public final class CheckerUtil
{

  /**
   * Private constructor - prevents from creating instances of this class.
   */
  private CheckerUtil()
  {
    // do nothing
  }

  /**
   * Returns <code>true</code> if the represented variable is being assigned
   */
  public static boolean isAssignment( IDefinition dataFlowElement, TrackedVariable tracked )
  {
    // Returns true on the first defined variable that the tracked variable represents; an element
    // that defines nothing gives false.
    ILValue[] definedVariables = dataFlowElement.getDefinedVariables();
    for( int i = 0; i < definedVariables.length; i++ ) {
      if( tracked.representsVariable( definedVariables[( i )] ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only variables rooted at this qualify; the result is true when the callee's declaring type and
   * the root's type are assignable in either direction, such as a callee declared in a superclass
   * of the root's type.
   */
  public static boolean canBeAccessedFromMethodBody( TrackedVariable tracked,
                                                     IMethodCall methodCall )
  {
    if( !(tracked.getTopmost() instanceof ThisReference) ) {
      return false;
    }
    IModelType declaringType =
      methodCall.getSourceDescriptor().getTargetMethod().getDeclaringType();
    IModelType trackedVariablesType = tracked.getTopmost().getType().getSimpleType();
    return declaringType.isAssignableFrom( trackedVariablesType ) ||
           trackedVariablesType.isAssignableFrom( declaringType );
  }

  /**
   * Walks up from the tracked value through FieldAccess parents and returns the first node that
   * is, by identity, one of the call's arguments. Example: for a.b.c with a passed as an argument,
   * it checks a.b.c, then a.b, then returns a. It returns null at the first node that is not a
   * field access.
   */
  public static ILValue getParameterVariable( TrackedVariable tracked, IMethodCall methodCall )
  {
    ILValue variable = (ILValue)tracked.getValue();
    ISimpleExpression[] aParameters = methodCall.getBinaryDescriptor().getParameters();
    while( variable != null ) {
      if( UArrays.identityContains( aParameters, variable ) ) {
        return variable;
      }
      if( !(variable instanceof FieldAccess) ) {
        return (null);
      }
      variable = ((FieldAccess)variable).getParent();
    }
    return (null);
  }
}
