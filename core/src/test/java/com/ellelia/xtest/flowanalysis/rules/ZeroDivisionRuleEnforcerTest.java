package com.ellelia.xtest.flowanalysis.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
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
 * Runs the division by zero rule over the graph of
 * {@code int f(int p) { int x = 0; int y = p / x; int z = p / p; return y; }}: the symbolic
 * simulation knows x is 0 at the first division, and knows nothing of p at the second.
 */
public class ZeroDivisionRuleEnforcerTest {

  /**
   * Static model state is cleared after each test so one test's stubs don't reach the next.
   */
  @After
  public void tearDown() {
    LanguageModelRepository.cleanUp();
    ModelIdFactory.clear();
  }

  @Test
  public void divisionByVariableHoldingZeroIsReportedOnce() throws Exception {
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    // static, so the method has no receiver
    IModelMethod method =
      ModelStubs.stub( IModelMethod.class, "getName", "f", "getUniqueKey", "m:C.f", "getLanguageDialect", language.dialect,
                       "getDeclaringType", language.type, "getFlags", Long.valueOf( UFlags.STATIC ),
                       "getParameterGeneralTypes", new IModelGeneralType[] { language.intType },
                       "getParameterNames", new String[] { "p" }, "getReturnGeneralType", language.intType );
    IMethodCfg cfg = build( language, method );

    IMethodInfo info = ModelStubs.stub( IMethodInfo.class, "getCfgs", new IMethodCfg[] { cfg }, "isRegular", true );
    IMethodInfoProvider infoProvider = ModelStubs.stub( IMethodInfoProvider.class, "getMethodInfo", info );
    IRuleDescription description = ModelStubs.stub( IRuleDescription.class, "getRuleId", "ZERO-DIV" );
    // Three patterns; the reported message must begin with "Division by x", which only the first
    // can produce, with {0} filled by x.
    IRuleDescriptor descriptor = ModelStubs.stub( IRuleDescriptor.class, "getRuleDescription", description,
                                                  "getErrorMessagePatterns",
                                                  new String[] { "Division by {0} which is zero", "Division by literal zero",
                                                                 "Possible division by zero: {0}" },
                                                  "getMethodInfoProvider", infoProvider,
                                                  "getSubEnforcers", new ArrayList<IRuleEnforcer>() );

    // A fresh enforcer with an empty parameter map, set up the same way as the one in the helper
    // below.
    ZeroDivisionRuleEnforcer enforcer = new ZeroDivisionRuleEnforcer( new ParameterizableMap(), descriptor, false );
    RuleEnforcingContext context =
      new RuleEnforcingContext( new RuleCheckingContext( FAGlobalProperties.INSTANCE, false ), new RuleRunnerFactory(),
                                new PathBuildingEnvironmentFactory( DummyMethodCallGraph.INSTANCE,
                                                                    DummyExceptionsFinder.INSTANCE,
                                                                    DummyTerminatorsMap.INSTANCE, null,
                                                                    DummyGlobalsMap.INSTANCE, DummyFinalsMap.INSTANCE,
                                                                    DummyHandlersMap.INSTANCE ),
                                new ListenersFactory() {}, EmptyProgressMonitor.getInstance(), FAGlobalProperties.INSTANCE );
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

    for( IControlFlowElement cfe : cfg.getElements() ) {
      enforcer.enforce( cfe, EmptyProgressMonitor.getInstance() );
    }

    assertEquals( 1, violations.size() );
    IViolation violation = violations.get( 0 );
    assertTrue( violation.getErrorMessagePattern(), violation.getErrorMessagePattern().startsWith( "Division by x" ) );
    assertEquals( 4, violation.getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
  }

  /**
   * {@code int g(int p, int q, int r) { int z = 0; int x = p / q; boolean c = q == r; if( c ) y = p / z; else y = 1; return y; }}:
   * on the then branch q and r are merged, which puts the unknown r in place of the divisor of
   * {@code x = p / q}; an unknown divisor may be non-zero, so the path stays feasible and the
   * division by z is reported.
   */
  @Test
  public void divisionAfterDivisorIsMergedWithAnotherUnknownIsReported() throws Exception {
    // Static, like f above, so there is no receiver and the parameters are p, q and r in that
    // order.
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    IModelMethod method =
      ModelStubs.stub( IModelMethod.class, "getName", "g", "getUniqueKey", "m:C.g", "getLanguageDialect", language.dialect,
                       "getDeclaringType", language.type, "getFlags", Long.valueOf( UFlags.STATIC ),
                       "getParameterGeneralTypes", new IModelGeneralType[] { language.intType, language.intType, language.intType },
                       "getParameterNames", new String[] { "p", "q", "r" }, "getReturnGeneralType", language.intType );
    MethodParameterScope scope = new MethodParameterScope( method, new MethodParameterScope.MethodParametersFactory( method ) );
    CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( method, null, new ExceptionBlockSourceRangeProvider( null ), scope );
    builder.enterScopeBlock( new ExceptionBlockSourceRangeProvider( null ) );
    IRWCfg body = new RWCfg( builder );
    ISimpleExpression[] params = builder.getParameters();
    LocalVariable z = builder.createLocalVariable( language.intType, "z", 0 );
    LocalVariable x = builder.createLocalVariable( language.intType, "x", 0 );
    LocalVariable c = builder.createLocalVariable( language.booleanType, "c", 0 );
    LocalVariable y = builder.createLocalVariable( language.intType, "y", 0 );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( z, UConstant.getZero( language.dialect ), true, false, line( 3 ) ) ) );
    // The divisor q is unknown here, so this division must not be reported.
    body.append( builder.createOneElementGraph(
      builder.createDefinition( x, new BinaryOperatorExpression( BinaryOperator.DIVIDE, new ISimpleExpression[] { params[0], params[1] } ),
                                true, false, line( 4 ) ) ) );
    // Taking the then branch of c merges q and r, and r then stands for the divisor of x = p / q.
    body.append( builder.createOneElementGraph(
      builder.createDefinition( c, new BinaryOperatorExpression( BinaryOperator.EQUAL, new ISimpleExpression[] { params[1], params[2] } ),
                                true, false, line( 5 ) ) ) );
    // Only the then branch divides by z; the else branch assigns 1 and divides by nothing.
    body.append( UCfgBuilder.createIfStatement( c, builder.createOneElementGraph( builder.createDefinition(
                                                  y, new BinaryOperatorExpression( BinaryOperator.DIVIDE, new ISimpleExpression[] { params[0], z } ),
                                                  false, false, line( 6 ) ) ),
                                                builder.createOneElementGraph( builder.createDefinition(
                                                  y, IntegerConstant.get( language.intType, BigInteger.ONE ), false, false, line( 6 ) ) ),
                                                builder, line( 6 ) ) );
    body.append( builder.createOneElementGraph( builder.createReturnStatement( line( 7 ), y ) ) );
    IMethodCfg cfg = builder.getResult( "java", 0, builder.leaveScopeBlock( body, null ) );

    List<IViolation> violations = enforce( cfg );

    assertEquals( 1, violations.size() );
    assertEquals( 6, violations.get( 0 ).getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
  }

  /**
   * Runs the rule over every element of the graph with a fresh enforcer and returns all violations
   * found.
   */
  private static List<IViolation> enforce( IMethodCfg cfg ) throws Exception {
    IMethodInfo info = ModelStubs.stub( IMethodInfo.class, "getCfgs", new IMethodCfg[] { cfg }, "isRegular", true );
    IMethodInfoProvider infoProvider = ModelStubs.stub( IMethodInfoProvider.class, "getMethodInfo", info );
    IRuleDescription description = ModelStubs.stub( IRuleDescription.class, "getRuleId", "ZERO-DIV" );
    // The same three patterns and rule id as in the first test, so both tests check one rule
    // setup.
    IRuleDescriptor descriptor = ModelStubs.stub( IRuleDescriptor.class, "getRuleDescription", description,
                                                  "getErrorMessagePatterns",
                                                  new String[] { "Division by {0} which is zero", "Division by literal zero",
                                                                 "Possible division by zero: {0}" },
                                                  "getMethodInfoProvider", infoProvider,
                                                  "getSubEnforcers", new ArrayList<IRuleEnforcer>() );
    ZeroDivisionRuleEnforcer enforcer = new ZeroDivisionRuleEnforcer( new ParameterizableMap(), descriptor, false );
    RuleEnforcingContext context =
      new RuleEnforcingContext( new RuleCheckingContext( FAGlobalProperties.INSTANCE, false ), new RuleRunnerFactory(),
                                new PathBuildingEnvironmentFactory( DummyMethodCallGraph.INSTANCE,
                                                                    DummyExceptionsFinder.INSTANCE,
                                                                    DummyTerminatorsMap.INSTANCE, null,
                                                                    DummyGlobalsMap.INSTANCE, DummyFinalsMap.INSTANCE,
                                                                    DummyHandlersMap.INSTANCE ),
                                new ListenersFactory() {}, EmptyProgressMonitor.getInstance(), FAGlobalProperties.INSTANCE );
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
    // Every element is visited, so divisions that are not reported are checked as well.
    for( IControlFlowElement cfe : cfg.getElements() ) {
      enforcer.enforce( cfe, EmptyProgressMonitor.getInstance() );
    }
    return violations;
  }

  private static IMethodCfg build( ModelStubs.SmallLanguage language, IModelMethod method ) throws Exception {
    MethodParameterScope scope = new MethodParameterScope( method, new MethodParameterScope.MethodParametersFactory( method ) );
    CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( method, null, new ExceptionBlockSourceRangeProvider( null ), scope );
    builder.enterScopeBlock( new ExceptionBlockSourceRangeProvider( null ) );
    IRWCfg body = new RWCfg( builder );
    ISimpleExpression p = builder.getParameters()[0];
    LocalVariable x = builder.createLocalVariable( language.intType, "x", 0 );
    LocalVariable y = builder.createLocalVariable( language.intType, "y", 0 );
    LocalVariable z = builder.createLocalVariable( language.intType, "z", 0 );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( x, UConstant.getZero( language.dialect ), true, false, line( 3 ) ) ) );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( y, new BinaryOperatorExpression( BinaryOperator.DIVIDE, new ISimpleExpression[] { p, x } ),
                                true, false, line( 4 ) ) ) );
    // Dividing p by itself leaves the divisor unknown; this element must produce no violation.
    body.append( builder.createOneElementGraph(
      builder.createDefinition( z, new BinaryOperatorExpression( BinaryOperator.DIVIDE, new ISimpleExpression[] { p, p } ),
                                true, false, line( 5 ) ) ) );
    body.append( builder.createOneElementGraph( builder.createReturnStatement( line( 6 ), y ) ) );
    return builder.getResult( "java", 0, builder.leaveScopeBlock( body, null ) );
  }

  /**
   * Every element lies in C.java at columns 4 to 20; only the line number varies, and only start
   * lines are checked.
   */
  private static SourceLocation line( int iLine ) {
    return new SourceLocation( new File( "src", "C.java" ).getAbsoluteFile(), iLine, 4, iLine, 20, "UTF-8" );
  }
}
