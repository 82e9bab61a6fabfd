package com.ellelia.xtest.flowanalysis.rules.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.analyser.DummyExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.DummyFinalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyGlobalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.DummyTerminatorsMap;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironmentFactory;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.ExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.checker.ListenersFactory;
import com.ellelia.xtest.flowanalysis.checker.standards.RuleEnforcingContext;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.repository.ScopedMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.ruleengine.AbstractRuleListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.RuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.ModelStubs;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor.LValueDescriptor;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;
import com.ellelia.xtest.language.api.models.MethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.security.TaintedDataMethodDescriptor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the tainted data rule over the graph of
 * {@code int f(int p) { int t = source(); int c = 0; sink(c); sink(t); return t; }}: the value
 * returned by the tainting method {@code source} reaches the dangerous method {@code sink} at the
 * second call only.
 */
public class TaintedDataRuleEnforcerTest {

  /**
   * The scoped method info provider set by the test is static. Clearing it along with the models
   * and ids keeps it from reaching later tests.
   */
  @After
  public void tearDown() {
    Configuration.setScopedMethodInfoProvider( null );
    LanguageModelRepository.cleanUp();
    ModelIdFactory.clear();
  }

  @Test
  public void taintedValuePassedToDangerousMethodIsReported() throws Exception {
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    IModelMethod method = staticMethod( language, "f", "m:C.f", new IModelGeneralType[] { language.intType },
                                        new String[] { "p" } );
    IModelMethod source = staticMethod( language, "source", "m:C.source", new IModelGeneralType[0], new String[0] );
    IModelMethod sink = staticMethod( language, "sink", "m:C.sink", new IModelGeneralType[] { language.intType },
                                      new String[] { "v" } );
    IMethodCfg cfg = build( language, method, source, sink );

    // only f has a graph; source and sink are library methods
    final IMethodInfo fInfo = ModelStubs.stub( IMethodInfo.class, "getCfgs", new IMethodCfg[] { cfg }, "isRegular", true );
    // source and sink get this info, which has no graphs. isRegular is left at the stub default,
    // false.
    final IMethodInfo noInfo = ModelStubs.stub( IMethodInfo.class, "getCfgs", new IMethodCfg[0] );
    final IModelMethod f = method;
    // f gets its graph and any other method gets the empty info. Every other method of the
    // provider answers null.
    IMethodInfoProvider infoProvider = (IMethodInfoProvider)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] { IMethodInfoProvider.class },
      ( proxy, m, aArgs ) -> "getMethodInfo".equals( m.getName() ) ? (aArgs[0] == f ? fInfo : noInfo) : null );
    // the engine's method info provider of the analysed scope
    Configuration.setScopedMethodInfoProvider( new ScopedMethodInfoProvider( infoProvider ) );

    IRuleDescription description = ModelStubs.stub( IRuleDescription.class, "getRuleId", "TDATA" );
    IRuleDescriptor descriptor = ModelStubs.stub( IRuleDescriptor.class, "getRuleDescription", description,
                                                  "getErrorMessagePatterns",
                                                  new String[] { "Avoid passing tainted data \"{0}\" ({1}) to a dangerous method" },
                                                  "getMethodInfoProvider", infoProvider,
                                                  "getSubEnforcers", new ArrayList<IRuleEnforcer>() );
    // source taints its returned value, and sink's first parameter is the one that must not
    // receive tainted data. The four false matchers between them match nothing, so no other
    // method, type or call takes part.
    TaintedDataMatchersBundle matchers = new TaintedDataMatchersBundle(
      new ByMethod( source, new TaintedDataMethodDescriptor( ModelAspectId.TAINTING_METHOD_MODEL, new LValueDescriptor[0],
                                                             LValueDescriptor.AFFECTED, LValueDescriptor.NOT_AFFECTED, null,
                                                             "user input" ) ),
      ITypeMatcher.FALSE_MATCHER, IMethodCallMatcher.FALSE_MATCHER, ITypeMatcher.FALSE_MATCHER, FalseMethodMatcher.INSTANCE,
      new ByMethod( sink, new MethodDescriptor( new LValueDescriptor[] { LValueDescriptor.AFFECTED },
                                                LValueDescriptor.NOT_AFFECTED, LValueDescriptor.NOT_AFFECTED ) ) );

    TaintedDataRuleEnforcer enforcer = new TaintedDataRuleEnforcer( matchers, new ParameterizableMap(), descriptor );
    RuleEnforcingContext context =
      new RuleEnforcingContext( new RuleCheckingContext( FAGlobalProperties.INSTANCE, false ), new RuleRunnerFactory(),
                                new PathBuildingEnvironmentFactory( DummyMethodCallGraph.INSTANCE,
                                                                    DummyExceptionsFinder.INSTANCE,
                                                                    DummyTerminatorsMap.INSTANCE, FalseMethodMatcher.INSTANCE,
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

    // the engine may find the same violation on more than one suspicious path (the checker drops
    // the duplicates); every one of them is the call passing t
    assertFalse( violations.isEmpty() );
    for( IViolation violation : violations ) {
      assertEquals( 6, violation.getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
    }
  }

  /**
   * All methods are static members of C returning int, so calls to them pass null for the
   * receiver.
   */
  private static IModelMethod staticMethod( ModelStubs.SmallLanguage language, String sName, String sKey,
                                            IModelGeneralType[] aParameterTypes, String[] aParameterNames ) {
    return ModelStubs.stub( IModelMethod.class, "getName", sName, "getUniqueKey", sKey, "getLanguageDialect",
                            language.dialect, "getDeclaringType", language.type, "getFlags",
                            Long.valueOf( UFlags.STATIC ), "getParameterGeneralTypes", aParameterTypes,
                            "getParameterNames", aParameterNames, "getReturnGeneralType", language.intType );
  }

  private static IMethodCfg build( ModelStubs.SmallLanguage language, IModelMethod method, IModelMethod source,
                                   IModelMethod sink ) throws Exception {
    MethodParameterScope scope = new MethodParameterScope( method, new MethodParameterScope.MethodParametersFactory( method ) );
    CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( method, null, new ExceptionBlockSourceRangeProvider( null ), scope );
    builder.enterScopeBlock( new ExceptionBlockSourceRangeProvider( null ) );
    IRWCfg body = new RWCfg( builder );
    LocalVariable t = builder.createLocalVariable( language.intType, "t", 0 );
    LocalVariable c = builder.createLocalVariable( language.intType, "c", 0 );
    // The value returned by source is stored in t, which later reaches sink and the return.
    body.append( builder.createOneElementGraph( builder.createMethodCall(
      line( 3 ), new MethodCall.ComponentsBundle( source, null, new ISimpleExpression[0], t ), true ) ) );
    // c holds the dialect's zero, an untainted constant.
    body.append( builder.createOneElementGraph( builder.createDefinition(
      c, com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant.getZero( language.dialect ), true, false,
      line( 4 ) ) ) );
    // The calls of sink keep no result, hence the null target.
    body.append( builder.createOneElementGraph( builder.createMethodCall(
      line( 5 ), new MethodCall.ComponentsBundle( sink, null, new ISimpleExpression[] { c }, null ), false ) ) );
    body.append( builder.createOneElementGraph( builder.createMethodCall(
      line( 6 ), new MethodCall.ComponentsBundle( sink, null, new ISimpleExpression[] { t }, null ), false ) ) );
    body.append( builder.createOneElementGraph( builder.createReturnStatement( line( 7 ), t ) ) );
    return builder.getResult( "java", 0, builder.leaveScopeBlock( body, null ) );
  }

  private static SourceLocation line( int iLine ) {
    return new SourceLocation( new File( "src", "C.java" ).getAbsoluteFile(), iLine, 4, iLine, 20, "UTF-8" );
  }

  /**
   * Matches the calls of one method and gives the model descriptor of that method.
   */
  private static final class ByMethod implements IMethodCallMatcher<Object> {
    /**
     * Methods are compared by identity, so the graph and the matcher must be given the same stub
     * instance. The call and the simulation state are not looked at.
     */
    private final IModelMethod _method;
    private final Object _descriptor;

    ByMethod( IModelMethod method, Object descriptor ) {
      _method = method;
      _descriptor = descriptor;
    }

    @Override
    public boolean match( IMethodCall methodCall, IModelMethod me, SimulationState state ) {
      return me == _method;
    }

    @Override
    public boolean match( IMethodCall methodCall, IModelMethod me ) {
      return me == _method;
    }

    @Override
    public Object getAssociatedObject( IMethodCall methodCall, IModelMethod me, SimulationState state ) {
      return getAssociatedObject( me );
    }

    @Override
    public Object getAssociatedObject( IModelMethod me ) {
      // Any other method gets no descriptor.
      return me == _method ? _descriptor : null;
    }
  }
}
