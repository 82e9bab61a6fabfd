package com.ellelia.jtest.globals.analyzer.agents.usages;

import static org.junit.Assert.assertEquals;

import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXName;
import com.ellelia.jtest.parser.api.java.IXQualifiedName;
import com.ellelia.jtest.parser.api.java.IXSimpleName;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;
import com.ellelia.jtest.parser.api.java.binding.IXVariableBinding;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A field usage records the type of the instance the field is reached through.
 */
public class UsageFieldListenerTest {

  /** A parser node or binding answering the given methods with the given values. */
  private static <T> T stub( Class<T> type, Object... namesAndValues ) {
    Map<String, Object> values = new HashMap<String, Object>();
    for( int i = 0; i < namesAndValues.length; i += 2 ) {
      values.put( (String)namesAndValues[i], namesAndValues[i + 1] );
    }
    return type.cast( Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type },
      ( proxy, method, args ) -> values.containsKey( method.getName() ) ? values.get( method.getName() )
        : method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf( 0 ) : null ) );
  }

  /** In class A with a field B b, the name b.x of field x of class B. */
  @Test
  public void qualifierFieldGivesItsOwnType() {
    IXTypeBinding a = stub( IXTypeBinding.class, "getQualifiedName", "A", "getErasure", stub( IXTypeBinding.class, "getQualifiedName", "A" ) );
    IXTypeBinding b = stub( IXTypeBinding.class, "getQualifiedName", "B" );
    IXSimpleName bName = stub( IXSimpleName.class, "resolveBinding", stub( IXVariableBinding.class, "getKind", 3, "getDeclaringClass", a, "getType", b ) );
    IXQualifiedName bx = stub( IXQualifiedName.class, "getNodeType", 40, "getQualifier", stub( IXName.class, "getXSimpleName", bName ) );
    IXSimpleName x = stub( IXSimpleName.class, "getNodeType", 42, "getParent", bx, "isField", true,
      "getEnclosingType2", stub( IXAbstractTypeDeclaration.class, "resolveBinding", a ),
      "resolveBinding", stub( IXVariableBinding.class, "getName", "x", "getDeclaringClass", b ) );
    UsageFieldListener listener = new UsageFieldListener( null );
    listener.collect( x );
    assertEquals( "B", listener.getUsages()[0].getQualifiedNameOfInstance() );
  }
}
