package com.ellelia.xtest.testassist.api.syntaxtree;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode.NodeType;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.literal.IXStringLiteral;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXSuperConstructorInvocation;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The traverser hands every node of a tree to the visitor, children after their parent.
 */
public class SyntaxTreeTraverserTest {

  @Test
  public void superConstructorArgumentsAreVisitedUnlessTheVisitSkipsThem() {
    IXStringLiteral argument = node( IXStringLiteral.class, NodeType.IXStringLiteral, null );
    IXSuperConstructorInvocation call = node( IXSuperConstructorInvocation.class, NodeType.IXSuperConstructorInvocation,
      Collections.singletonList( argument ) );
    assertEquals( "[super, literal]", visits( call, true ) );
    assertEquals( "[super]", visits( call, false ) );
  }

  private static String visits( IXSuperConstructorInvocation call, final boolean bWalkArguments ) {
    final List<String> visited = new ArrayList<String>();
    new SyntaxTreeTraverser( new SyntaxTreeVisitor() {

      @Override
      public boolean visit( IXSuperConstructorInvocation node ) {
        visited.add( "super" );
        return bWalkArguments;
      }

      @Override
      public boolean visit( IXStringLiteral node ) {
        visited.add( "literal" );
        return true;
      }
    } ).accept( call );
    return visited.toString();
  }

  @SuppressWarnings( "unchecked" )
  private static <T> T node( Class<T> type, NodeType nodeType, List<?> arguments ) {
    return (T)Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[]{ type },
      ( proxy, method, args ) -> "getNodeType".equals( method.getName() ) ? nodeType : arguments );
  }
}
