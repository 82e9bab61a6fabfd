package com.ellelia.xtest.flowanalysis.rules;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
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
import com.ellelia.xtest.flowanalysis.cfg.building.UCfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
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
 * Runs the unnecessary if rule over the graph of
 * {@code void f(int p) { int x = 1; boolean c = x == 1; if( c ) ...; boolean d = p > 0; if( d ) ...; }}:
 * the first condition takes the then branch on every path (the else path is infeasible), the
 * second both branches.
 */
public class UnnecessaryIfRuleEnforcerTest {

  /**
   * The model repository and the id factory hold static state; clearing them after each test keeps
   * stubs from one test out of the next.
   */
  @After
  public void tearDown() {
    LanguageModelRepository.cleanUp();
    ModelIdFactory.clear();
  }

  @Test
  public void conditionTakingOneBranchOnAllPathsIsReported() throws Exception {
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    // The STATIC flag means no receiver, so the only parameter is p, matched to the single int
    // type.
    IModelMethod method =
      ModelStubs.stub( IModelMethod.class, "getName", "f", "getUniqueKey", "m:C.f", "getLanguageDialect", language.dialect,
                       "getDeclaringType", language.type, "getFlags", Long.valueOf( UFlags.STATIC ),
                       "getParameterGeneralTypes", new IModelGeneralType[] { language.intType },
                       "getParameterNames", new String[] { "p" } );
    IMethodCfg cfg = build( language, method );

    // The provider returns this info for any method, so the enforcer always sees this one graph.
    IMethodInfo info = ModelStubs.stub( IMethodInfo.class, "getCfgs", new IMethodCfg[] { cfg }, "isRegular", true );
    IMethodInfoProvider infoProvider = ModelStubs.stub( IMethodInfoProvider.class, "getMethodInfo", info );
    IRuleDescription description = ModelStubs.stub( IRuleDescription.class, "getRuleId", "SAME-VALUE" );
    // The expected message is the first pattern with {0} as the quoted name "c" and {1} as true.
    IRuleDescriptor descriptor = ModelStubs.stub( IRuleDescriptor.class, "getRuleDescription", description,
                                                  "getErrorMessagePatterns",
                                                  new String[] { "Condition {0} is always {1}", "Constant {0} is always {1}" },
                                                  "getMethodInfoProvider", infoProvider,
                                                  "getSubEnforcers", new ArrayList<IRuleEnforcer>() );

    UnnecessaryIfRuleEnforcer enforcer = new UnnecessaryIfRuleEnforcer( new ParameterizableMap(), descriptor );
    RuleEnforcingContext context =
      new RuleEnforcingContext( new RuleCheckingContext( FAGlobalProperties.INSTANCE, false ), new RuleRunnerFactory(),
                                new PathBuildingEnvironmentFactory( DummyMethodCallGraph.INSTANCE,
                                                                    DummyExceptionsFinder.INSTANCE,
                                                                    DummyTerminatorsMap.INSTANCE, null,
                                                                    DummyGlobalsMap.INSTANCE, DummyFinalsMap.INSTANCE,
                                                                    DummyHandlersMap.INSTANCE ),
                                new ListenersFactory() {}, EmptyProgressMonitor.getInstance(), FAGlobalProperties.INSTANCE );
    // The enforcer is initialized before the listener is set and before any element is enforced.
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

    // Every element of the graph is visited, yet only the condition on c may produce a violation.
    for( IControlFlowElement cfe : cfg.getElements() ) {
      enforcer.enforce( cfe, EmptyProgressMonitor.getInstance() );
    }

    // One violation: c is true on every path, while d depends on the unknown p, so both of its
    // branches are feasible.
    assertEquals( 1, violations.size() );
    IViolation violation = violations.get( 0 );
    assertEquals( "Condition \"c\" is always true", violation.getErrorMessagePattern() );
    assertEquals( 5, violation.getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
  }

  private static IMethodCfg build( ModelStubs.SmallLanguage language, IModelMethod method ) throws Exception {
    IModelGeneralType intType = language.intType;
    MethodParameterScope scope = new MethodParameterScope( method, new MethodParameterScope.MethodParametersFactory( method ) );
    CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( method, null, new ExceptionBlockSourceRangeProvider( null ), scope );
    // The scope opened here is closed by leaveScopeBlock when the result is built.
    builder.enterScopeBlock( new ExceptionBlockSourceRangeProvider( null ) );
    IRWCfg body = new RWCfg( builder );
    ISimpleExpression p = builder.getParameters()[0];
    LocalVariable x = builder.createLocalVariable( intType, "x", 0 );
    LocalVariable y = builder.createLocalVariable( intType, "y", 0 );
    LocalVariable c = builder.createLocalVariable( language.booleanType, "c", 0 );
    LocalVariable d = builder.createLocalVariable( language.booleanType, "d", 0 );
    IntegerConstant one = IntegerConstant.get( intType, BigInteger.ONE );
    IntegerConstant two = IntegerConstant.get( intType, BigInteger.valueOf( 2 ) );
    body.append( builder.createOneElementGraph( builder.createDefinition( x, one, true, false, line( 3 ) ) ) );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( c, new BinaryOperatorExpression( BinaryOperator.EQUAL, new ISimpleExpression[] { x, one } ),
                                true, false, line( 4 ) ) ) );
    body.append( UCfgBuilder.createIfStatement( c, builder.createOneElementGraph( builder.createDefinition( y, one, false, false, line( 5 ) ) ),
                                                builder.createOneElementGraph( builder.createDefinition( y, two, false, false, line( 5 ) ) ),
                                                builder, line( 5 ) ) );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( d, new BinaryOperatorExpression( InequalityOperator.GREATER_THAN,
                                                                 new ISimpleExpression[] { p, IntegerConstant.get( intType, BigInteger.ZERO ) } ),
                                true, false, line( 6 ) ) ) );
    body.append( UCfgBuilder.createIfStatement( d, builder.createOneElementGraph( builder.createDefinition( y, one, false, false, line( 7 ) ) ),
                                                builder.createOneElementGraph( builder.createDefinition( y, two, false, false, line( 7 ) ) ),
                                                builder, line( 7 ) ) );
    return builder.getResult( "java", 0, builder.leaveScopeBlock( body, null ) );
  }

  /**
   * Every element lies in C.java at columns 4 to 20; only the line number varies, and the tests
   * check only start lines.
   */
  private static SourceLocation line( int iLine ) {
    return new SourceLocation( new File( "src", "C.java" ).getAbsoluteFile(), iLine, 4, iLine, 20, "UTF-8" );
  }
}
