package com.ellelia.xtest.language.api.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.matchers.ExactMatcher;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.ModelStubs;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.interpreters.ResourceModelInterpreter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Method models read from a model file: resource models of the C file API.
 */
public class ModelersBuilderTest {

  /**
   * fflush has a non-numeric parameter index and socket has no params attribute. The tests below
   * expect fflush to be skipped and socket to be matched with one parameter.
   */
  private static final String _MODEL =
    "<models>\n"
    + "  <group name='FILE'>\n"
    + "    <method name='fopen' params='2'>\n"
    + "      <return><resource semantics='open' constraint='!= 0'/></return>\n"
    + "    </method>\n"
    + "    <method name='fclose' params='1'>\n"
    + "      <param index='0'><resource semantics='close'/></param>\n"
    + "    </method>\n"
    + "    <method name='fflush'><param index='first'><resource semantics='safe'/></param></method>\n"
    + "  </group>\n"
    + "  <group name='SOCKET'>\n"
    + "    <method name='socket'><return><resource semantics='open'/></return></method>\n"
    + "  </group>\n"
    + "</models>";

  /**
   * Only the number of parameters counts for matching here. The types array holds nulls.
   */
  private static IModelMethod function( String sName, int iParameters ) {
    return ModelStubs.stub( IModelMethod.class, "getName", sName, "getParameterGeneralTypes",
                            new IModelGeneralType[iParameters] );
  }

  private static IModelersBuilder<ResourceMethodDescriptor> read( ISimpleMatcher<?> groupMatcher ) {
    InputStream[] aModels = { new ByteArrayInputStream( _MODEL.getBytes( StandardCharsets.UTF_8 ) ) };
    return UModels.buildModel( aModels, new ResourceModelInterpreter(), groupMatcher );
  }

  @Test
  public void resourceModelsOfMethodsAreRead() {
    // A null group matcher reads every group, which is why socket from SOCKET matches at the end
    // of this test.
    IModelersBuilder<ResourceMethodDescriptor> builder = read( null );
    AbstractMethodMatcher<ResourceMethodDescriptor> open = builder.getModeler( ModelAspectId.OPEN_RESOURCE_MODEL );
    AbstractMethodMatcher<ResourceMethodDescriptor> close = builder.getModeler( ModelAspectId.CLOSE_RESOURCE_MODEL );

    ResourceMethodDescriptor fopen = open.getAssociatedObject( function( "fopen", 2 ) );
    assertTrue( fopen.getReturnedValueDescriptor().isAffected() );
    assertTrue( fopen.getApis().contains( "FILE" ) );
    // The constraint '!= 0' is read back without the space.
    assertEquals( "!=0", String.valueOf( fopen.getReturnValueConstraint() ) );
    // the number of parameters must match
    assertNull( open.getAssociatedObject( function( "fopen", 3 ) ) );
    assertNull( close.getAssociatedObject( function( "fopen", 2 ) ) );

    ResourceMethodDescriptor fclose = close.getAssociatedObject( function( "fclose", 1 ) );
    assertTrue( fclose.getParameterDescriptor( 0 ).isAffected() );
    assertFalse( fclose.getReturnedValueDescriptor().isAffected() );

    // a wrong model of one method is skipped, the others stay
    assertNull( builder.getModeler( ModelAspectId.SAFE_METHOD_RESOURCE_MODEL ).getAssociatedObject( function( "fflush", 1 ) ) );
    assertTrue( open.match( function( "socket", 1 ) ) );
  }

  @Test
  public void onlyMatchedGroupsAreRead() {
    // Only the FILE group is read, so socket from SOCKET gets no model.
    ISimpleMatcher<?> fileGroup = new ExactMatcher<Object>( "FILE" );
    AbstractMethodMatcher<ResourceMethodDescriptor> open = read( fileGroup ).getModeler( ModelAspectId.OPEN_RESOURCE_MODEL );
    assertTrue( open.match( function( "fopen", 2 ) ) );
    assertFalse( open.match( function( "socket", 1 ) ) );
  }
}
