package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.flowanalyzer.language.models.CppLanguageModelProvider;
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
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.flowanalysis.checker.ListenersFactory;
import com.ellelia.xtest.flowanalysis.checker.rule.DoubleLockRule;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.checker.standards.RuleEnforcingContext;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.repository.ScopedMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.ruleengine.AbstractRuleListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.RuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.ModelStubs;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;
import com.ellelia.xtest.language.api.models.ModelIdFactory;
import com.ellelia.xtest.language.api.models.UModels;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the rules of forbidden calls in critical sections with the models of the C library: a
 * blocking call made while a lock is held, and a lock acquired again while it is held.
 */
public class CriticalSectionRulesTest {

  private static final String _APIS_KEY = "com.ellelia.xtest.checker.flowanalysis.multithreading.apis"; //$NON-NLS-1$

  @Before
  public void setUp() {
    // Registering the C models lets the pthread and sleep functions resolve to library models
    // instead of user code.
    UModels.registerModelProvider( new CppLanguageModelProvider() );
    // the POSIX threads API is active
    FAGlobalProperties.INSTANCE.getTestConfigProperties().setProperty( _APIS_KEY, "___id=PTHREAD" ); //$NON-NLS-1$
  }

  @After
  public void tearDown() {
    // FAGlobalProperties.INSTANCE is shared across tests, so the API setting must be removed
    // again.
    FAGlobalProperties.INSTANCE.getTestConfigProperties().remove( _APIS_KEY );
    // run installs a static provider; resetting it keeps this graph out of other tests.
    Configuration.setScopedMethodInfoProvider( null );
    LanguageModelRepository.cleanUp();
    ModelIdFactory.clear();
  }

  /**
   * {@code void f(m) { pthread_mutex_lock(m); sleep(0); pthread_mutex_unlock(m); sleep(0); }}: only
   * the call of {@code sleep} made while the lock is held is reported.
   */
  @Test
  public void blockingCallWhileLockIsHeldIsReported() throws Exception {
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    IModelMethod f = function( language, "f", "m" );
    IModelMethod lock = function( language, "pthread_mutex_lock", "m" );
    IModelMethod unlock = function( language, "pthread_mutex_unlock", "m" );
    IModelMethod sleep = function( language, "sleep", "s" );
    IModelMethod[] aCalls = { lock, sleep, unlock, sleep };
    IMethodCfg cfg = build( language, f, aCalls, new boolean[] { true, false, true, false } );

    List<IViolation> violations = run( cfg, f, new CppBlockingMethodInCriticalSectionRule( "flow", description( "BD-TRS-BLOCK" ) ) );

    assertFalse( violations.isEmpty() );
    for( IViolation violation : violations ) {
      assertEquals( 4, violation.getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
      assertEquals( 3, violation.getBeginning().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
      assertTrue( violation.getErrorMessagePattern(), violation.getErrorMessagePattern().contains( "sleep" ) );
    }
  }

  /**
   * {@code void f(m, n) { pthread_mutex_lock(m); pthread_mutex_lock(n); pthread_mutex_trylock(m);
   * pthread_mutex_lock(m); }}: only the second lock of the held {@code m} is reported; locking another
   * mutex and trying the lock are not.
   */
  @Test
  public void lockAcquiredAgainWhileHeldIsReported() throws Exception {
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    // f needs a second parameter n so that one call can lock a different mutex.
    IModelMethod f = ModelStubs.stub( IModelMethod.class, "getName", "f", "getUniqueKey", "m:f", "getLanguageDialect",
                                      language.dialect, "getFlags", Long.valueOf( UFlags.STATIC ), "getParameterGeneralTypes",
                                      new IModelGeneralType[] { language.intType, language.intType }, "getParameterNames",
                                      new String[] { "m", "n" }, "getReturnGeneralType", language.intType );
    IModelMethod lock = function( language, "pthread_mutex_lock", "m" );
    IModelMethod trylock = function( language, "pthread_mutex_trylock", "m" );
    IMethodCfg cfg = build( language, f, new IModelMethod[] { lock, lock, trylock, lock }, new boolean[] { true, false, true, true } );

    List<IViolation> violations = run( cfg, f, new DoubleLockRule( "flow", description( "BD-TRS-DLOCK" ) ) );

    assertFalse( violations.isEmpty() );
    for( IViolation violation : violations ) {
      assertEquals( 6, violation.getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
    }
  }

  private static IRuleDescription description( String sRuleId ) {
    // The separator must match the '-' in the rule ids passed in.
    return ModelStubs.stub( IRuleDescription.class, "getRuleId", sRuleId, "getSeparator", '-',
                            "getDefaultParameters", Collections.<String, String>emptyMap() );
  }

  private static List<IViolation> run( IMethodCfg cfg, final IModelMethod f, Rule rule ) throws Exception {
    // only f has a graph; the other functions are library functions
    final IGraphCreationResult fGraph = ModelStubs.stub( IGraphCreationResult.class, "isSuccessful", true, "getGraph", cfg );
    // Only create(f) returns a graph; every other call gets null, so the called functions have no
    // graph and are treated as library functions.
    IControlFlowGraphBundleFactory factory = (IControlFlowGraphBundleFactory)Proxy.newProxyInstance(
      CriticalSectionRulesTest.class.getClassLoader(), new Class<?>[] { IControlFlowGraphBundleFactory.class },
      ( proxy, m, aArgs ) -> "create".equals( m.getName() ) && aArgs[0] == f ? fGraph : null );
    ScopedMethodInfoProvider infoProvider = new ScopedMethodInfoProvider( factory );
    Configuration.setScopedMethodInfoProvider( infoProvider );

    // Both rules used here have simulation based enforcers, which this cast needs.
    SimulationBasedRuleEnforcer enforcer = (SimulationBasedRuleEnforcer)rule.getEnforcer();
    RuleEnforcingContext context =
      new RuleEnforcingContext( new RuleCheckingContext( FAGlobalProperties.INSTANCE, false ), new RuleRunnerFactory(),
                                new PathBuildingEnvironmentFactory( DummyMethodCallGraph.INSTANCE, DummyExceptionsFinder.INSTANCE,
                                                                    DummyTerminatorsMap.INSTANCE, FalseMethodMatcher.INSTANCE,
                                                                    DummyGlobalsMap.INSTANCE, DummyFinalsMap.INSTANCE,
                                                                    DummyHandlersMap.INSTANCE ),
                                new ListenersFactory() {}, EmptyProgressMonitor.getInstance(), FAGlobalProperties.INSTANCE );
    enforcer.initialize( context.getRuleContext(),
                         context.getPathBuildingEnvironmentFactory().getUniquePathBuildingEnvironment( true, infoProvider ),
                         context.createForwardPathFactory(), context.createBackwardPathFactory(), context.getRunnerFactory() );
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
    return violations;
  }

  private static IModelMethod function( ModelStubs.SmallLanguage language, String sName, String sParameter ) {
    return ModelStubs.stub( IModelMethod.class, "getName", sName, "getUniqueKey", "m:" + sName, "getLanguageDialect",
                            language.dialect, "getFlags", Long.valueOf( UFlags.STATIC ), "getParameterGeneralTypes",
                            new IModelGeneralType[] { language.intType }, "getParameterNames", new String[] { sParameter },
                            "getReturnGeneralType", language.intType );
  }

  /**
   * The body of f: the calls from line 3 on, each passing the next parameter of f (the first one
   * again when the flag says so) or zero.
   */
  private static IMethodCfg build( ModelStubs.SmallLanguage language, IModelMethod f, IModelMethod[] aCalls,
                                   boolean[] aPassFirstParameter ) throws Exception {
    // Parameters come from f's names and types, so aParameters[0] is m and, when present,
    // aParameters[1] is n.
    MethodParameterScope scope = new MethodParameterScope( f, new MethodParameterScope.MethodParametersFactory( f ) );
    CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( f, null, new ExceptionBlockSourceRangeProvider( null ), scope );
    // This block is closed by leaveScopeBlock in the getResult call below; the two must stay
    // paired.
    builder.enterScopeBlock( new ExceptionBlockSourceRangeProvider( null ) );
    IRWCfg body = new RWCfg( builder );
    IParameter[] aParameters = scope.getParameters();
    for( int i = 0; i < aCalls.length; i++ ) {
      // A true flag passes the first parameter. Otherwise the second parameter is passed if f has
      // one, else the literal zero.
      ISimpleExpression argument = aPassFirstParameter[i] ? aParameters[0]
        : aParameters.length > 1 ? aParameters[1] : UConstant.getZero( language.dialect );
      call( builder, body, 3 + i, aCalls[i], argument );
    }
    // The return goes on the line after the last call, so the lines of the calls stay 3, 4, and so
    // on.
    body.append( builder.createOneElementGraph( builder.createReturnStatement( line( 3 + aCalls.length ), null ) ) );
    return builder.getResult( "cpp", 0, builder.leaveScopeBlock( body, null ) );
  }

  private static void call( CfgBuilder builder, IRWCfg body, int iLine, IModelMethod method, ISimpleExpression argument )
    throws Exception {
    body.append( builder.createOneElementGraph( builder.createMethodCall(
      line( iLine ), new MethodCall.ComponentsBundle( method, null, new ISimpleExpression[] { argument }, null ), false ) ) );
  }

  private static SourceLocation line( int iLine ) {
    // Columns are the same for every line; the assertions look only at the start line.
    return new SourceLocation( new File( "src", "f.c" ).getAbsoluteFile(), iLine, 4, iLine, 20, "UTF-8" );
  }
}
