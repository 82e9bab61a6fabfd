package com.ellelia.xtest.flowanalysis.lang.dotnet;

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
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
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
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.ModelStubs;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;
import com.ellelia.xtest.language.api.models.ModelIdFactory;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the null reference rule over the graph of {@code int f(int p) { int* o = null; int x = *o;
 * return x; }}: the null assigned to o is dereferenced at line 4.
 */
public class DotNetNullReferenceRuleEnforcerTest {

  @After
  public void tearDown() {
    // The method info provider is static state, so it is reset along with the repository and the
    // ID factory.
    Configuration.setScopedMethodInfoProvider( null );
    LanguageModelRepository.cleanUp();
    ModelIdFactory.clear();
  }

  @Test
  public void dereferenceOfNullAssignedVariableIsReported() throws Exception {
    ModelStubs.SmallLanguage language = new ModelStubs.SmallLanguage();
    // f is static, with one int parameter p and an int return, matching the signature in the class
    // comment.
    IModelMethod method = ModelStubs.stub( IModelMethod.class, "getName", "f", "getUniqueKey", "m:C.f", "getLanguageDialect",
                            language.dialect, "getDeclaringType", language.type, "getFlags",
                            Long.valueOf( UFlags.STATIC ), "getParameterGeneralTypes", new IModelGeneralType[] { language.intType },
                            "getParameterNames", new String[] { "p" }, "getReturnGeneralType", language.intType );
    // o is declared as a pointer to int, so a PointerDeref of o reads an int.
    IModelGeneralType ptrType = ModelStubs.stub( IModelGeneralType.class, "getName", "int*", "getUniqueKey", "t:int*", "isPointer", true,
                            "getElementType", language.intType, "getSize", 8, "getLanguageDialect", language.dialect );
    MethodParameterScope scope = new MethodParameterScope( method, new MethodParameterScope.MethodParametersFactory( method ) );
    CfgBuilder builder = CfgBuilderFactory.INSTANCE.create( method, null, new ExceptionBlockSourceRangeProvider( null ), scope );
    builder.enterScopeBlock( new ExceptionBlockSourceRangeProvider( null ) );
    IRWCfg body = new RWCfg( builder );
    // Both locals are created inside the scope entered above, so leaveScopeBlock ends them
    // together.
    LocalVariable o = builder.createLocalVariable( ptrType, "o", 0 );
    LocalVariable x = builder.createLocalVariable( language.intType, "x", 0 );
    body.append( builder.createOneElementGraph( builder.createDefinition( o, NullReference.INSTANCE, true, false, line( 3 ) ) ) );
    body.append( builder.createOneElementGraph( builder.createDefinition( x, new PointerDeref( o ), true, false, line( 4 ) ) ) );
    body.append( builder.createOneElementGraph( builder.createReturnStatement( line( 5 ), x ) ) );
    IMethodCfg cfg = builder.getResult( "java", 0, builder.leaveScopeBlock( body, null ) );

    // The provider returns this one info for every request, and that info holds only the graph
    // built above.
    IMethodInfo info = ModelStubs.stub( IMethodInfo.class, "getCfgs", new IMethodCfg[] { cfg }, "isRegular", true );
    IMethodInfoProvider infoProvider = ModelStubs.stub( IMethodInfoProvider.class, "getMethodInfo", info );
    // the engine's method info provider of the analysed scope
    Configuration.setScopedMethodInfoProvider( new ScopedMethodInfoProvider( infoProvider ) );
    IRuleDescription description = ModelStubs.stub( IRuleDescription.class, "getRuleId", "NPE" );
    // {0} takes the name of the dereferenced variable, which yields "Null pointer dereference of
    // o".
    IRuleDescriptor descriptor = ModelStubs.stub( IRuleDescriptor.class, "getRuleDescription", description,
                                                  "getErrorMessagePatterns", new String[] { "Null pointer dereference of {0}" },
                                                  "getMethodInfoProvider", infoProvider,
                                                  "getSubEnforcers", new ArrayList<IRuleEnforcer>() );
    ParameterizableMap map = new ParameterizableMap();
    // Of these options, only checkNullComparisons is on, and the visibility threshold is disabled.
    map.setBooleanValue( "asOperatorIsSourceOfNull", false );
    map.setBooleanValue( "checkNullComparisons", true );
    map.setBooleanValue( "visibilityThresholdEnabled", false );
    map.setStringValue( "visibilityThreshold", "PRIVATE" );
    DotNetNullReferenceRuleEnforcer enforcer = new DotNetNullReferenceRuleEnforcer( new DotNetNrParametersManager( map ), descriptor );
    // The dummy maps and the matcher that matches no method leave the path building without
    // callees, exceptions, terminators, globals, finals or handlers.
    RuleEnforcingContext context =
      new RuleEnforcingContext( new RuleCheckingContext( FAGlobalProperties.INSTANCE, false ), new RuleRunnerFactory(),
                                new PathBuildingEnvironmentFactory( DummyMethodCallGraph.INSTANCE,
                                                                    DummyExceptionsFinder.INSTANCE,
                                                                    DummyTerminatorsMap.INSTANCE, FalseMethodMatcher.INSTANCE,
                                                                    DummyGlobalsMap.INSTANCE, DummyFinalsMap.INSTANCE,
                                                                    DummyHandlersMap.INSTANCE ),
                                new ListenersFactory() {}, EmptyProgressMonitor.getInstance(), FAGlobalProperties.INSTANCE );
    // The enforcer is initialized with the factories taken from this context before any element is
    // enforced.
    enforcer.initialize( context.getRuleContext(),
                         context.getPathBuildingEnvironmentFactory().getUniquePathBuildingEnvironment( true, infoProvider ),
                         context.createForwardPathFactory(), context.createBackwardPathFactory(),
                         context.getRunnerFactory() );
    final List<IViolation> violations = new ArrayList<IViolation>();
    // The listener only collects violations, so the count below sees every violation reported.
    enforcer.setListener( new AbstractRuleListener() {
      @Override
      public void violationFound( IViolation violation ) {
        violations.add( violation );
      }
    } );
    // Every element is passed to the enforcer, yet only one violation is expected: the null is
    // dereferenced once.
    for( IControlFlowElement cfe : cfg.getElements() ) {
      enforcer.enforce( cfe, EmptyProgressMonitor.getInstance() );
    }
    assertEquals( 1, violations.size() );
    IViolation violation = violations.get( 0 );
    assertEquals( "Null pointer dereference of o", violation.getErrorMessagePattern() );
    assertEquals( 4, violation.getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
  }

  private static SourceLocation line( int iLine ) {
    // Each element spans columns 4 to 20 of a single line in the same file.
    return new SourceLocation( new File( "src", "C.java" ).getAbsoluteFile(), iLine, 4, iLine, 20, "UTF-8" );
  }
}
