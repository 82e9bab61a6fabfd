package com.ellelia.xtest.testassist.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.testassist.api.model.FirstAnnotationFinder;
import com.ellelia.xtest.testassist.api.model.IModelAnnotation;
import com.ellelia.xtest.testassist.api.objectstate.AbstractObjectStateNode;
import com.ellelia.xtest.testassist.api.objectstate.ObjectStateMapElement;
import com.ellelia.xtest.testassist.api.objectstate.ObjectStateRegularNode;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext.AnnotationChangeType;
import com.ellelia.xtest.testassist.api.testgen.UpdateAnnotationInfo;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class TestAssistApiTest {

  @Test
  public void foundAllNeedsEveryName() throws Exception {
    FirstAnnotationFinder finder = new FirstAnnotationFinder( false, "A", "B" );
    // Seeing A twice must not count toward B, because foundAll needs each listed name at least
    // once.
    finder.visit( null, annotation( "A" ) );
    finder.visit( null, annotation( "A" ) );
    assertFalse( finder.foundAll() );
    finder.visit( null, annotation( "B" ) );
    assertTrue( finder.foundAll() );
  }

  @Test
  public void copiedMapEntryKeepsKeyChildren() {
    ObjectStateMapElement entry = new ObjectStateMapElement( node( null, "key" ), node( null, "value" ) );
    entry.addChild( node( entry, "child" ) );
    // The copy must carry the child added to the entry and be that child's parent, not the entry.
    ObjectStateRegularNode copy = AbstractObjectStateNode.createChildNode( entry, node( null, "root" ) );
    assertEquals( 1, copy.getChildren().size() );
    assertSame( copy, copy.getChildren().get( 0 ).getParent() );
  }

  @Test
  public void arrayValueDiffersFromNoValue() {
    UpdateAnnotationInfo array = new UpdateAnnotationInfo( "A", null, new String[] { "x" }, AnnotationChangeType.ReplaceAnnotation );
    // A one-element array value must make it unequal to the info built from the name alone.
    assertFalse( array.equals( new UpdateAnnotationInfo( "A" ) ) );
  }

  private static ObjectStateRegularNode node( AbstractObjectStateNode parent, String name ) {
    return new ObjectStateRegularNode( parent, 1L, "T", name, null );
  }

  /** An annotation named qname, equal only to itself. */
  private static IModelAnnotation annotation( String qname ) {
    // Every method but hashCode and equals returns qname, so whichever name getter the finder
    // calls gives it.
    return (IModelAnnotation)Proxy.newProxyInstance( IModelAnnotation.class.getClassLoader(),
      new Class<?>[] { IModelAnnotation.class }, ( proxy, method, args ) -> {
        switch( method.getName() ) {
          case "hashCode": return System.identityHashCode( proxy );
          case "equals": return proxy == args[0];
          default: return qname;
        }
      } );
  }
}
