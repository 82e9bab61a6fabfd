/*
 * Pairs a target method with the type it is called on, plus the concrete argument types passed at
 * generic parameter positions. The call-based constructor derives the type from the call's target
 * object. The two-argument constructor takes both explicitly and leaves the map empty. equals and
 * hashCode throw UnsupportedOperationException, so instances cannot serve as keys in hash-based
 * collections or be compared.
 */
package com.ellelia.xtest.flowanalysis.api.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class stores data about so-called call target (~ method and its type).
 */
public final class CallTarget implements Serializable {
   private static final long serialVersionUID = 1L;

   private final IModelMethod _method;
   private final IModelType _type;
   private final Map<Integer, IModelGeneralType> _typeParameterTypes;

   public CallTarget( IMethodCall methodCall ) {
      this( methodCall.getTargetMethod(), getTargetType( methodCall ), methodCall );
   }

   public CallTarget( IModelMethod method, IModelType type ) {
      this( method, type, null );
   }

   public CallTarget( IModelMethod method, IModelType type, IMethodCall call ) {
      _type = type;
      _method = method;
      // LinkedHashMap keeps entries in ascending parameter index, the order in which
      // collectTypeParameterTypes visits them.
      _typeParameterTypes = new LinkedHashMap<>();
      if( call != null ) {
         collectTypeParameterTypes( method, call );
      }
   }

   private void collectTypeParameterTypes( IModelMethod method, IMethodCall call ) {
      ISimpleExpression[] aCallParameters = call.getParameters();

      // The index follows the declared parameters, so the call must supply at least as many
      // arguments as the method declares.
      int i = 0;
      for( IModelGeneralType parameterType : method.getParameterGeneralTypes() ) {
         if( parameterType.isTypeParameter() && aCallParameters[ i ] instanceof ITyped ) {
            IModelGeneralType callParameterType = ((ITyped)aCallParameters[ i ]).getType();
            // Arguments whose own type is still a type parameter are skipped, so the map holds
            // only resolved types; for a method (T a, int b) called with a String and 5, the map
            // becomes {0 -> String}.
            if( !callParameterType.isTypeParameter() ) {
               _typeParameterTypes.put( i, callParameterType );
            }
         }
         i++;
      }
   }

   public IModelType getType() {
      return _type;
   }

   public IModelMethod getMethod() {
      return _method;
   }

   public Map<Integer, IModelGeneralType> getTypeParameterTypes() {
      return _typeParameterTypes;
   }

   @Override
   public boolean equals( Object obj ) {
      throw new UnsupportedOperationException( "Can't compare with " + obj.getClass().getName() );
   }

   @Override
   public int hashCode() {
      throw new UnsupportedOperationException();
   }

   @Override
   public String toString() {
      return "CallTarget [_targetMethod = " + this._method + ", target type = " + this._type + "]";
   }

   /**
    * Obtains call object target type.
    * @param methodCall the method call object
    * @return the target type object.
    */
   private static IModelType getTargetType( IMethodCall methodCall ) {
      if( methodCall.getTargetObject() != null ) {
         IModelGeneralType type = methodCall.getTargetObject().getType();
         // For pointer or by-ref targets, the pointed-to element's simple type is used; otherwise
         // the element type from UModelGeneralType.
         IModelType targetType = UModelGeneralType.isPointerOrByRef( type )
               ? type.getElementType().getSimpleType()
               : UModelGeneralType.getElementType( type ).getSimpleType();
         // Falls back to the method's declaring type when no simple type could be derived.
         if( targetType == null ) {
            targetType = methodCall.getTargetMethod().getDeclaringType();
         }
         return targetType;
      }
      else {
         // A call without a target object yields no target type.
         return null;
      }
   }
}
