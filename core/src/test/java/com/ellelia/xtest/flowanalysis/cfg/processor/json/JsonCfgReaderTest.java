package com.ellelia.xtest.flowanalysis.cfg.processor.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.ExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.building.UCfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.xtest.flowanalysis.cfg.dumper.BasicCfgXmlDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.ModelStubs;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.io.File;
import java.io.StringWriter;

import org.junit.After;
import org.junit.Test;

/**
 * Builds the graph of {@code int f(int p) { int x = p; if (x) return x; else return p; }} (newer
 * layout), stores it as JSON, reads it back and dumps it as XML.
 */
public class JsonCfgReaderTest {

  @After
  public void tearDown() {
    // Both are static state, so they are cleared to keep stored atoms and IDs from reaching the
    // next test.
    LanguageModelRepository.cleanUp();
    ModelIdFactory.clear();
  }

  @Test
  public void builtGraphSurvivesJsonAndDumpsAsXml() throws Exception {
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    IMethodCfg built = build( language );

    // building: scope start, x = p, if, two returns, two scope ends; the if leads to both returns
    assertEquals( 7, built.getElements().length );
    IIfStatement ifStatement = findIf( built );
    assertEquals( 2, ifStatement.getPossibleNextFlowElements().length );
    for( IControlFlowElement next : ifStatement.getPossibleNextFlowElements() ) {
      assertTrue( next instanceof IReturnStatement );
    }

    String sJson = write( built );
    // The atoms are stored after writing and before reading. The reader must hand back the very
    // same method object, as assertSame below checks.
    for( IModelAtom atom : language.getAtoms() ) {
      LanguageModelRepository.store( atom );
    }
    IMethodCfg read = new JsonCfgReader( sJson ).readMethodCfg();

    // Writing the read graph must give exactly the same JSON, so nothing the writer emits is lost
    // in reading.
    assertEquals( sJson, write( read ) );
    assertSame( language.method, read.getMethod() );
    for( IControlFlowElement cfe : read.getElements() ) {
      // Every read element must point at the read graph, not at the one that was built.
      assertSame( read, cfe.getCfg() );
    }
    SourceLocation location = findIf( read ).getThenFlowElement().getSourceLocation();
    assertEquals( 3, location.getStartLine() );
    assertEquals( 12, location.getEndLineOffset() );
    assertEquals( "UTF-8", location.getEncoding() );
    assertEquals( new File( "src", "C.java" ).getAbsoluteFile(), location.getFile().getAbsoluteFile() );

    String sXml = BasicCfgXmlDumper.getCfgScopelessDump( read, false );
    // The 7 elements are the same count as the built graph: scope start, x = p, the if, two
    // returns and two scope ends.
    assertTrue( sXml, sXml.contains( "<Elements count=\"7\">" ) );
    assertTrue( sXml, sXml.contains( "<Then ref=" ) );
  }

  private static IMethodCfg build( ModelStubs.SmallLanguage language ) throws Exception {
    MethodParameterScope scope =
      new MethodParameterScope( language.method, new MethodParameterScope.MethodParametersFactory( language.method ) );
    CfgBuilder builder =
      CfgBuilderFactory.INSTANCE.create( language.method, null, new ExceptionBlockSourceRangeProvider( null ), scope );
    // The scope is entered before the local is created. leaveScopeBlock then closes it around the
    // body.
    builder.enterScopeBlock( new ExceptionBlockSourceRangeProvider( null ) );
    IRWCfg body = new RWCfg( builder );
    LocalVariable x = builder.createLocalVariable( language.intType, "x", 0 );
    // Parameter 0 is p, so this element is x = p.
    body.append( builder.createOneElementGraph( builder.createDefinition( x, builder.getParameters()[0], true ) ) );
    SourceLocation thenLocation = new SourceLocation( new File( "src", "C.java" ).getAbsoluteFile(), 3, 4, 3, 12, "UTF-8" );
    IRWCfg thenGraph = builder.createOneElementGraph( builder.createReturnStatement( thenLocation, x ) );
    // The else return has no source location; only the then branch is checked for one.
    IRWCfg elseGraph = builder.createOneElementGraph( builder.createReturnStatement( null, builder.getParameters()[0] ) );
    body.append( UCfgBuilder.createIfStatement( x, thenGraph, elseGraph, builder, null ) );
    return builder.getResult( "java", 0, builder.leaveScopeBlock( body, null ) );
  }

  private static IIfStatement findIf( IMethodCfg cfg ) {
    for( IControlFlowElement cfe : cfg.getElements() ) {
      if( cfe instanceof IIfStatement ) {
        return (IIfStatement)cfe;
      }
    }
    throw new AssertionError( "no if statement" );
  }

  private static String write( IMethodCfg cfg ) {
    StringWriter writer = new StringWriter();
    // Language elements go to a separate writer that is thrown away, so only the graph text is
    // compared.
    new JsonCfgWriter( new LanguageElementProcessor( new StringWriter() ) ).writeCfg( cfg, writer );
    return writer.toString();
  }
}
