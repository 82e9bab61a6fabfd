/*
 * Matches calls that store resources. It takes the wrapped matcher's descriptor when there is one.
 * For a method with no declaring type and no descriptor, it builds a store-resource descriptor.
 * That descriptor marks each argument whose type is reached by stripping array, pointer or by-ref
 * layers from another declared parameter's type.
 */
package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;

import java.util.BitSet;

public class StoreMethodCallMatcher extends AbstractMethodCallMatcher {

  public StoreMethodCallMatcher( IMethodCallMatcher<ModelMethodDescriptor> methodMatcher ) {
    super( methodMatcher );
  }


  @Override
  public ModelMethodDescriptor getAssociatedObject( IMethodCall methodCall, IModelMethod mm, SimulationState state ) {
    ModelMethodDescriptor descriptor = super.getAssociatedObject( methodCall, mm, state );
    // Methods that have a declaring type get no fallback, so a null descriptor passes through.
    if( descriptor == null && mm.getDeclaringType() == null ) {
      descriptor = createModelMethodDescriptor( methodCall, mm );
    }
    return descriptor;
  }


  private static ModelMethodDescriptor createModelMethodDescriptor( IMethodCall methodCall, IModelMethod method ) {
    final IModelGeneralType[] paramTypes = method.getParameterGeneralTypes();
    final ISimpleExpression[] params = methodCall.getParameters();
    final BitSet affectedParameters = new BitSet( params.length );
    // The j<i and k>i loops together skip index i, so a parameter never counts as its own
    // container. For parameters (int*, int) only index 1 is marked: int* wraps int, but int does
    // not wrap int*.
    for( int i = 0; i < paramTypes.length; i++ ) {
      IModelGeneralType paramType = paramTypes[i];
      for( int j = 0; j < i; j++ ) {
        if( isContainer( paramType, paramTypes[j] ) ) {
          affectedParameters.set( i );
          break;
        }
      }
      for( int k = paramTypes.length - 1; k > i; k-- ) {
        if( isContainer( paramType, paramTypes[k] ) ) {
          affectedParameters.set( i );
          break;
        }
      }
    }
    // Arguments beyond the declared parameter count are marked only if they are lvalues whose type
    // some declared parameter type wraps.
    for( int i = paramTypes.length; i < params.length; i++ ) {
      ISimpleExpression param = params[i];
      if( param instanceof ILValue ) {
        IModelGeneralType paramType = ((ILValue)param).getType();
        for( IModelGeneralType mgt : paramTypes ) {
          if( isContainer( paramType, mgt ) ) {
            affectedParameters.set( i );
            break;
          }
        }
      }
    }
    return new ModelMethodDescriptor( ModelAspectId.STORE_RESOURCE_MODEL, affectedParameters );
  }


  /**
   * Strips one wrapper layer per pass and returns true once the stripped element equals content.
   * For example, int against int** matches after the second pass. The loop stops at the first
   * layer that is not a wrapper, or at a null element.
   */
  private static boolean isContainer( IModelGeneralType content, IModelGeneralType container ) {
    IModelGeneralType mgt = container;
    do {
      if( !(mgt.isArray() || mgt.isPointer() || mgt.isByRef()) ) {
        break;
      }
      mgt = mgt.getElementType();
      if( mgt == null ) {
        break;
      }
      if( mgt.equals( content ) ) {
        return true;
      }
    } while( true );
    return false;
  }
}
