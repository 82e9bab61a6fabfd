/*
 * Builds a synthetic method call element for a named method on a given type. It formats the
 * parameter signatures into a lookup string and resolves the method on the type's simple type or,
 * failing that, on its supertypes. It then asks the CfgBuilder to create the call; null is
 * returned when the simple type or the method cannot be found.
 */
package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

public class ArtificialMethodCallCreator
{

  /**
   * The method builds an artificial ControlFlowElement (e.g. MethodCall) for a specified data.
   */
  public static ControlFlowElement createMethodCall( ILValue thisVariable, IModelGeneralType scopeType,
      String sMethodName, ITyped[] aParams, String[] aParamsSignatures, ILValue returnedValue,
      SourceLocation sourceLocation,
      CfgBuilder builder )
  {
    IModelType simpleType = scopeType.getSimpleType();

    // Without a simple type there is nothing to look the method up on.
    if( simpleType == null ) {
      return null;
    }

    // Signatures are joined with a comma and a space, for example {"int", "java.lang.String"}
    // gives "(int, java.lang.String)" and an empty array gives "()". This string must match the
    // form expected by getMethod.
    StringBuilder signature = new StringBuilder();
    signature.append( "(" );
    for( int i = 0; i < aParamsSignatures.length; i++ ) {
      signature.append( aParamsSignatures[i] );
      if( i != (aParamsSignatures.length - 1) ) {
        signature.append( "," ).append( " " );
      }
    }
    signature.append( ")" );
    String sSignature = signature.toString();

    IModelMethod targetMethod = simpleType.getMethod( sMethodName, sSignature );

    // Fall back to the supertypes when the type itself does not provide the method
    if( targetMethod == null ) {
      // The first supertype, in getAllSupertypes iteration order, that declares a matching method
      // wins.
      for( IModelType supertype : simpleType.getAllSupertypes() ) {
        targetMethod = supertype.getMethod( sMethodName, sSignature );
        if( targetMethod != null ) {
          break;
        }
      }
    }

    // An unresolved method is logged and yields null, the same as an unresolved type.
    if( targetMethod == null ) {
      Logger.INSTANCE.warn( "Target method not found for type "
                            + simpleType.getName()
                            + " method "
                            + sMethodName
                            + sSignature );
      return null;
    }

    MethodCall.ComponentsBundle params = new MethodCall.ComponentsBundle( targetMethod, thisVariable, aParams, returnedValue );
    // The last flag is true only when a receiver variable was supplied.
    return builder.createMethodCall( sourceLocation, params, true, thisVariable != null );
  }
}
