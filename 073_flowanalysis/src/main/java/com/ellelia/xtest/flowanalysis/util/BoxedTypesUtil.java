package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Recognizes the calls converting primitive values to their boxed types and back (autoboxing).
 */
public final class BoxedTypesUtil {

  /**
   * These are compared with the fully qualified name of the method's declaring type.
   */
  private static final Set<String> _BOXED_TYPES = new HashSet<String>( Arrays.asList(
    "java.lang.Boolean", "java.lang.Byte", "java.lang.Character", "java.lang.Short", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  private static final Set<String> _UNBOXING_METHODS = new HashSet<String>( Arrays.asList(
    "booleanValue", "byteValue", "charValue", "shortValue", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    "intValue", "longValue", "floatValue", "doubleValue" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  private BoxedTypesUtil() {}

  /**
   * @return <code>true</code> for a call of the static <code>valueOf</code> of a boxed type with
   *         one argument
   */
  public static boolean isThisAutoboxingMethodCall( IMethodCall call ) {
    IModelMethod method = call.getTargetMethod();
    // The static, one-argument check leaves out instance methods and overloads with more
    // arguments, such as Integer.valueOf(String, int).
    return method != null && "valueOf".equals( method.getName() ) && UFlags.isStatic( method.getFlags() ) //$NON-NLS-1$
           && call.getParameters().length == 1 && isBoxedType( method.getDeclaringType() );
  }

  /**
   * @return <code>true</code> for a call of <code>xxxValue()</code> of a boxed type
   */
  public static boolean isThisUnboxingMethodCall( IMethodCall call ) {
    IModelMethod method = call.getTargetMethod();
    // Only an instance call with no arguments counts, made on one of the eight wrapper types. A
    // call without a target method never counts.
    return method != null && _UNBOXING_METHODS.contains( method.getName() ) && !UFlags.isStatic( method.getFlags() )
           && call.getParameters().length == 0 && isBoxedType( method.getDeclaringType() );
  }

  private static boolean isBoxedType( IModelType type ) {
    // A null declaring type is not a boxed type.
    return type != null && _BOXED_TYPES.contains( type.getFullyQualifiedName() );
  }
}
