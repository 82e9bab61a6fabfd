package com.ellelia.xtest.flowanalysis.rules.backward.array;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.ILanguageDialectProvider;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.analyser.DummyExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.DummyFinalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyGlobalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.DummyTerminatorsMap;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironmentFactory;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.ExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.checker.ListenersFactory;
import com.ellelia.xtest.flowanalysis.checker.standards.RuleEnforcingContext;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.ruleengine.AbstractRuleListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.RuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.ModelStubs;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;
import com.ellelia.xtest.language.api.models.ModelIdFactory;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the backward array bounds checking over the graph of
 * {@code void f(int p) { int a[10]; int i = 10; a[p] = 1; a[i] = p; a[9] = p; a[12] = p; }}: the
 * index i is followed back to its definition, 10, which is past the last index 9 of a; the constant
 * 12 is past it at once; nothing is known of p, and 9 is inside the array.
 */
public class ArrayIndexOutOfBoundsRuleEnforcerTest {

  /**
   * Restores the static state this test changes, so the stubbed dialect provider, the models and
   * the ids do not reach later tests.
   */
  @After
  public void tearDown() {
    FAExtensions.initialize( null, null, null, null, null, ILanguageDialectProvider.DUMMY );
    LanguageModelRepository.cleanUp();
    ModelIdFactory.clear();
  }

  @Test
  public void indexDefinedPastTheEndOfTheArrayIsReported() throws Exception {
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    // the simulation asks the dialect of the analysed elements (for the boolean type of its fake regions)
    FAExtensions.initialize( null, null, null, null, null,
                             ModelStubs.stub( ILanguageDialectProvider.class, "getLanguageDialect", language.dialect ) );
    // The array has 10 elements, so its last index is 9. Its size of 40 is those 10 elements times
    // the 4 bytes of the int type.
    IModelGeneralType arrayType =
      ModelStubs.stub( IModelGeneralType.class, "getName", "int[10]", "getUniqueKey", "t:int[10]", "isArray", true,
                       "getComponentType", language.intType, "getElementType", language.intType,
                       "getDimensions", new int[] { 10 }, "getLanguageDialect", language.dialect, "getSize", 40 );
    // The method is static, so p is the only parameter and getParameters()[0] is p.
    IModelMethod method =
      ModelStubs.stub( IModelMethod.class, "getName", "f", "getUniqueKey", "m:C.f", "getLanguageDialect", language.dialect,
                       "getDeclaringType", language.type, "getFlags", Long.valueOf( UFlags.STATIC ),
                       "getParameterGeneralTypes", new IModelGeneralType[] { language.intType },
                       "getParameterNames", new String[] { "p" } );
    IMethodCfg cfg = build( language, arrayType, method );

    IMethodInfo info = ModelStubs.stub( IMethodInfo.class, "getCfgs", new IMethodCfg[] { cfg }, "isRegular", true );
    IMethodInfoProvider infoProvider = ModelStubs.stub( IMethodInfoProvider.class, "getMethodInfo", info );
    IRuleDescription description = ModelStubs.stub( IRuleDescription.class, "getRuleId", "ARRAY-BOUNDS" );
    // The message check at the end of the test expects {2} of this pattern to be filled with the
    // element count, 10.
    final IRuleDescriptor descriptor =
      ModelStubs.stub( IRuleDescriptor.class, "getRuleDescription", description, "getErrorMessagePatterns",
                       new String[] { "Array {0} indexed by {5} out of its {2} elements" }, "getMethodInfoProvider",
                       infoProvider, "getSubEnforcers", new ArrayList<IRuleEnforcer>() );

    // The abstract parts of the enforcer are answered with fixed strings and the test's
    // descriptor.
    ArrayIndexOutOfBoundsRuleEnforcer enforcer =
      new ArrayIndexOutOfBoundsRuleEnforcer( EmptyBoundsCheckingExtension.INSTANCE, new ParameterizableMap() ) {
        @Override
        public IRuleDescriptor getDescriptor() {
          return descriptor;
        }

        @Override
        protected String getIndexDefinedMessage() {
          return "index defined";
        }

        @Override
        protected String getArraySizeKnownMessage() {
          return "array size known";
        }

        @Override
        protected String getIndexTaintedMessage() {
          return "index tainted";
        }

        // Only array element accesses are checked, not pointer dereferences, so each of the four
        // assignments to a is a candidate.
        @Override
        protected boolean shouldReportOnArrayAccess() {
          return true;
        }

        @Override
        protected boolean shouldReportOnPointerDeref() {
          return false;
        }
      };
    RuleEnforcingContext context =
      new RuleEnforcingContext( new RuleCheckingContext( FAGlobalProperties.INSTANCE, false ), new RuleRunnerFactory(),
                                new PathBuildingEnvironmentFactory( DummyMethodCallGraph.INSTANCE,
                                                                    DummyExceptionsFinder.INSTANCE,
                                                                    DummyTerminatorsMap.INSTANCE, null,
                                                                    DummyGlobalsMap.INSTANCE, DummyFinalsMap.INSTANCE,
                                                                    DummyHandlersMap.INSTANCE ),
                                new ListenersFactory() {}, EmptyProgressMonitor.getInstance(), FAGlobalProperties.INSTANCE );
    // The enforcer must be initialized with the context's path factories before any element is
    // enforced.
    enforcer.initialize( context.getRuleContext(),
                         context.getPathBuildingEnvironmentFactory().getUniquePathBuildingEnvironment( true, infoProvider ),
                         context.createForwardPathFactory(), context.createBackwardPathFactory(),
                         context.getRunnerFactory() );
    final List<IViolation> violations = new ArrayList<IViolation>();
    enforcer.setListener( new AbstractRuleListener() {
      @Override
      public void violationFound( IViolation violation ) {
        violations.add( violation );
      }
    } );

    // Every element is offered in graph order, and that is the order in which the violations are
    // asserted below.
    for( IControlFlowElement cfe : cfg.getElements() ) {
      enforcer.enforce( cfe, EmptyProgressMonitor.getInstance() );
    }

    assertEquals( 2, violations.size() );
    IViolation violation = violations.get( 0 );
    assertEquals( 6, violation.getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
    assertEquals( 8, violations.get( 1 ).getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
    String sMessage = enforcer.getPresentationProvider( violation ).getErrorMessage( violation, new java.util.HashMap<String, String>() );
    assertTrue( sMessage, sMessage.contains( "out of its 10 elements" ) );
  }

  private static IMethodCfg build( ModelStubs.SmallLanguage language, IModelGeneralType arrayType, IModelMethod method )
    throws Exception {
    MethodParameterScope scope = new MethodParameterScope( method, new MethodParameterScope.MethodParametersFactory( method ) );
    CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( method, null, new ExceptionBlockSourceRangeProvider( null ), scope );
    // This block is closed by leaveScopeBlock when the result is built. The variables a and i
    // belong to it.
    builder.enterScopeBlock( new ExceptionBlockSourceRangeProvider( null ) );
    IRWCfg body = new RWCfg( builder );
    ISimpleExpression p = builder.getParameters()[0];
    LocalVariable a = builder.createLocalVariable( arrayType, "a", 0 );
    LocalVariable i = builder.createLocalVariable( language.intType, "i", 0 );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( i, IntegerConstant.get( language.intType, BigInteger.TEN ), true, false, line( 4 ) ) ) );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( ArrayElementAccess.get( a, (ITyped)p ), IntegerConstant.get( language.intType, BigInteger.ONE ), false,
                                false, line( 5 ) ) ) );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( ArrayElementAccess.get( a, i ), p, false, false, line( 6 ) ) ) );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( ArrayElementAccess.get( a, IntegerConstant.get( language.intType, BigInteger.valueOf( 9 ) ) ), p,
                                false, false, line( 7 ) ) ) );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( ArrayElementAccess.get( a, IntegerConstant.get( language.intType, BigInteger.valueOf( 12 ) ) ), p,
                                false, false, line( 8 ) ) ) );
    // "java" is the id the stub dialect answers with.
    return builder.getResult( "java", 0, builder.leaveScopeBlock( body, null ) );
  }

  /**
   * Every statement spans columns 4 to 20 of its own line. The assertions read only the start
   * line.
   */
  private static SourceLocation line( int iLine ) {
    return new SourceLocation( new File( "src", "C.java" ).getAbsoluteFile(), iLine, 4, iLine, 20, "UTF-8" );
  }
}
