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
import com.ellelia.xtest.flowanalysis.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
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
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the not initialized usage rule over the graph of
 * {@code int f() { int* p = new int; *p = *p + 1; return *p; }}: the right side of the assignment
 * reads *p, which was never set. (A primitive local cannot be used here: the builder turns its
 * unknown initial value into a plain value, so no allocation is tracked for it.)
 */
public class NotInitializedUsageRuleEnforcerNewTest {

  @After
  public void tearDown() {
    LanguageModelRepository.cleanUp();
    ModelIdFactory.clear();
  }

  @Test
  public void incrementOfNeverSetMemoryIsReportedAtTheIncrement() throws Exception {
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    IModelMethod method =
      ModelStubs.stub( IModelMethod.class, "getName", "f", "getUniqueKey", "m:C.f", "getLanguageDialect", language.dialect,
                       "getDeclaringType", language.type, "getFlags", Long.valueOf( UFlags.STATIC ),
                       "getParameterGeneralTypes", new IModelGeneralType[0], "getParameterNames", new String[0],
                       "getReturnGeneralType", language.intType );
    MethodParameterScope scope = new MethodParameterScope( method, new MethodParameterScope.MethodParametersFactory( method ) );
    CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( method, null, new ExceptionBlockSourceRangeProvider( null ), scope );
    builder.enterScopeBlock( new ExceptionBlockSourceRangeProvider( null ) );
    IRWCfg body = new RWCfg( builder );
    IModelGeneralType ptrType = ModelStubs.stub( IModelGeneralType.class, "getName", "int*", "getUniqueKey", "t:int*", "isPointer", true,
                                                 "getElementType", language.intType, "getSize", 8, "getLanguageDialect", language.dialect );
    LocalVariable p = builder.createLocalVariable( ptrType, "p", 0 );
    ILValue deref = PointerDeref.get( p );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( p, new AllocationExpression( language.intType, UnknownValueProvider.getInstance() ), true, false,
                                line( 3 ) ) ) );
    body.append( builder.createOneElementGraph(
      builder.createDefinition( deref, new BinaryOperatorExpression( BinaryOperator.PLUS, new ISimpleExpression[] {
        deref, IntegerConstant.get( language.intType, BigInteger.ONE ) } ), false, false, line( 4 ) ) ) );
    body.append( builder.createOneElementGraph( builder.createReturnStatement( line( 5 ), deref ) ) );
    IMethodCfg cfg = builder.getResult( "java", 0, builder.leaveScopeBlock( body, null ) );

    IMethodInfo info = ModelStubs.stub( IMethodInfo.class, "getCfgs", new IMethodCfg[] { cfg }, "isRegular", true );
    IMethodInfoProvider infoProvider = ModelStubs.stub( IMethodInfoProvider.class, "getMethodInfo", info );
    IRuleDescription description = ModelStubs.stub( IRuleDescription.class, "getRuleId", "INIT" );
    IRuleDescriptor descriptor = ModelStubs.stub( IRuleDescriptor.class, "getRuleDescription", description,
                                                  "getErrorMessagePatterns", new String[] { "Not initialized {0} is read" },
                                                  "getTrackedVariablesMessages", new LinkedHashMap<String, String>(),
                                                  "getMethodInfoProvider", infoProvider,
                                                  "getSubEnforcers", new ArrayList<IRuleEnforcer>() );
    NotInitializedUsageRuleEnforcerNew enforcer = new NotInitializedUsageRuleEnforcerNew( new ParameterizableMap(), descriptor ) {};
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

    assertEquals( "Not initialized *p is read", violations.get( 0 ).getErrorMessagePattern() );
    assertEquals( 4, violations.get( 0 ).getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
  }

  private static SourceLocation line( int iLine ) {
    return new SourceLocation( new File( "src", "C.java" ).getAbsoluteFile(), iLine, 4, iLine, 20, "UTF-8" );
  }
}
