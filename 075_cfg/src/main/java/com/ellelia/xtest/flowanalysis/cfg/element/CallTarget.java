package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Information about call target.
 *
 */
public final class CallTarget implements Serializable {
  private static final long serialVersionUID = 1L;

  private final IModelMethod _method;
  private final IModelType _type;
  private final Map<Integer, IModelGeneralType> _typeParameterTypes;

  /**
   * Constructs call target object basing on existing method call object.
   *
   * @param methodCall - method call object
   */
  public CallTarget( IMethodCall methodCall ) {
    // The target type comes from the call's target object; it is null for calls with no target
    // object.
    this( methodCall.getTargetMethod(), getTargetType( methodCall ), methodCall );
  }

  /**
   * Constructs call target object basing on data extracted from method call expression.
   *
   * @param method - method to be called
   * @param type - type of an object on which the method is called or <code>null</code> if the method is static
   */
  public CallTarget( IModelMethod method, IModelType type ) {
    this( method, type, null );
  }

  /**
   * Constructs call target object with type parameters.
   *
   * @param method - method to be called
   * @param type - type of an object on which the method is called or <code>null</code> if the method is static
   * @param call - the method call signature without resolved type parameters or<code>null</code>
   */
  public CallTarget( IModelMethod method, IModelType type, IMethodCall call ) {
    _type = type;
    _method = method;
    _typeParameterTypes = new LinkedHashMap<Integer, IModelGeneralType>();
    // Without a call no type parameters are collected and the map stays empty.
    if( call != null ) {
      collectTypeParameterTypes( method, call );
    }
  }

  /**
   * Collects the types of call parameters passed for type-parameter-typed method parameters.
   * @param method - called method
   * @param call - method call
   */
  private void collectTypeParameterTypes( IModelMethod method, IMethodCall call ) {
    ISimpleExpression[] aCallParameters = call.getParameters();
    int i = 0;
    // Assumes the call passes at least as many parameters as the method declares; fewer would
    // throw ArrayIndexOutOfBoundsException.
    for( IModelGeneralType parameterType : method.getParameterGeneralTypes() ) {
      if( parameterType.isTypeParameter()
          && aCallParameters[i] instanceof ITyped ) {
        IModelGeneralType callParameterType = ((ITyped)aCallParameters[i]).getType();
        // Only concrete types are stored; a type that is itself a type parameter gives nothing new
        // and is left out.
        if( !callParameterType.isTypeParameter() ) {
          // The key is the parameter position; for example a third parameter of type T passed a
          // String maps 2 to String.
          _typeParameterTypes.put( i, callParameterType );
        }
      }
      // The index goes up for every declared parameter, so keys stay parameter positions even when
      // some are skipped.
      i++;
    }
  }

  /**
   * Returns type of call target. Excepting self calls the type is not same as type of defining method.
   *
   * @return call target type
   */
  public IModelType getType() {
    return _type;
  }

  /**
   * Returns called method.
   *
   * @return call target method
   */
  public IModelMethod getMethod() {
    return _method;
  }

  /**
   * Returns a list of types of type parameters existent in method calls.
   * 
   * The key identifies teh type parameter associated with type parameter of method.
   * You can use the key as a parameter index which type is type variable type.
   * 
   * The value is the type of the type parameter existent the method call.
   * If the method call doesn't explicitly specify the types of type parameters this map does not contain 
   * the key for this type parameter. 
   * If the method call doesn't includes any type parameters this map is empty.
   * In brief, if you couldn't get key for type variable then the call doesn't includes this type parameter.
   * 
   * @return types of type parameters existent in the call
   */
  public Map<Integer, IModelGeneralType> getTypeParameterTypes() {
    return _typeParameterTypes;
  }
  
  @Override
  public boolean equals( Object obj ) {
    // Equality and hashing always throw, so a CallTarget must not be used as a map key or set
    // element. A null argument throws NullPointerException instead.
    throw new UnsupportedOperationException( "Can't compare with " + obj.getClass().getName() ); //$NON-NLS-1$
  }

  @Override
  public int hashCode() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return "CallTarget [_targetMethod = " + _method + ", target type = " + _type + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static IModelType getTargetType( IMethodCall methodCall ) {
    if( methodCall.getTargetObject() != null ) {
      IModelGeneralType type = methodCall.getTargetObject().getType();
      // Pointer or by-ref types use their element type; otherwise the general element type is
      // used, for example an array's element.
      IModelType targetType = UModelGeneralType.isPointerOrByRef( type )
                                                                        ? type.getElementType().getSimpleType()
                                                                        : UModelGeneralType.getElementType( type ).getSimpleType();
      if( targetType == null ) {
        // Falls back to the method's declaring type when no simple type can be found.
        targetType = methodCall.getTargetMethod().getDeclaringType();
      }
      return targetType;
    }
    return null;
  }

}
