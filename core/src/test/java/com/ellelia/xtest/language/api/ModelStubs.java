package com.ellelia.xtest.language.api;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Language model elements for tests: an interface proxy that answers the given methods with the
 * given values and every other method with an empty value (null, 0, false or an empty array).
 */
public final class ModelStubs {

  private ModelStubs() {
  }

  /**
   * @param aMethodsAndValues method name, value, method name, value, ...
   */
  public static <T> T stub( Class<T> type, Object... aMethodsAndValues ) {
    final Map<String, Object> answers = new HashMap<String, Object>();
    // Arguments come in name and value pairs. An odd count fails on the missing value, and a
    // repeated name keeps its last value.
    for( int i = 0; i < aMethodsAndValues.length; i += 2 ) {
      answers.put( (String)aMethodsAndValues[i], aMethodsAndValues[i + 1] );
    }
    return type.cast( Proxy.newProxyInstance( ModelStubs.class.getClassLoader(), new Class<?>[] { type },
      ( proxy, method, aArgs ) -> {
        String sName = method.getName();
        // These are checked before the answers, so stubs always compare and hash by identity,
        // whatever they were given.
        if( "equals".equals( sName ) ) {
          return proxy == aArgs[0];
        }
        if( "hashCode".equals( sName ) ) {
          return System.identityHashCode( proxy );
        }
        if( answers.containsKey( sName ) ) {
          Object answer = answers.get( sName );
          // a supplier answers with what it supplies then (for elements referring to each other)
          return answer instanceof Supplier && !Supplier.class.isAssignableFrom( method.getReturnType() )
            ? ((Supplier<?>)answer).get() : answer;
        }
        // toString is only reached when not given as an answer. It shows the getName answer, or
        // "null".
        if( "toString".equals( sName ) ) {
          return String.valueOf( answers.get( "getName" ) );
        }
        Class<?> returnType = method.getReturnType();
        if( returnType.isArray() ) {
          return Array.newInstance( returnType.getComponentType(), 0 );
        }
        if( returnType == boolean.class ) {
          return Boolean.FALSE;
        }
        if( returnType == char.class ) {
          return Character.valueOf( '\0' );
        }
        // A one-element array of a primitive type holds that type's zero, such as 0 for int or 0L
        // for long.
        if( returnType.isPrimitive() && returnType != void.class ) {
          return Array.get( Array.newInstance( returnType, 1 ), 0 );
        }
        return null;
      } ) );
  }

  /**
   * A Java-like language: "int" and "boolean" primitives, class C and its method {@code int f(int p)}.
   */
  public static final class SmallLanguage {
    /**
     * dialect is declared after the two types, so it is still null while they are built. The
     * supplier reads it only when getLanguageDialect is called.
     */
    private final Supplier<ILanguageDialect> _dialect = () -> this.dialect;
    public final IModelGeneralType intType =
      stub( IModelGeneralType.class, "getName", "int", "getUniqueKey", "t:int", "isPrimitive", true, "getSize", 4,
            "getLanguageDialect", _dialect );
    public final IModelGeneralType booleanType =
      stub( IModelGeneralType.class, "getName", "boolean", "getUniqueKey", "t:boolean", "isPrimitive", true,
            "getSize", 1, "getLanguageDialect", _dialect );
    /**
     * findPrimitive answers with the int type whatever its arguments.
     */
    public final ILanguageDialect dialect =
      stub( ILanguageDialect.class, "getId", "java", "getPrimitiveBoolean", booleanType, "findPrimitive", intType,
            "getSizeOfByte", 8 );
    public final IModelType type =
      stub( IModelType.class, "getName", "C", "getFullyQualifiedName", "C", "getUniqueKey", "t:C",
            "getLanguageDialect", dialect );
    public final IModelMethod method =
      stub( IModelMethod.class, "getName", "f", "getUniqueKey", "m:C.f", "getLanguageDialect", dialect,
            "getDeclaringType", type, "getParameterGeneralTypes", new IModelGeneralType[] { intType },
            "getParameterNames", new String[] { "p" }, "getReturnType", intType );

    public IModelAtom[] getAtoms() {
      return new IModelAtom[] { intType, booleanType, type, method };
    }
  }
}
