package com.ellelia.xtest.flowanalysis.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.language.api.ModelStubs;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;

/**
 * Validation of found violations by a validator without a path beginning completer.
 */
public class StandardViolationValidatorTest {

  @Test
  public void violationBeginningInUnprocessedCodeIsReportedOnce() {
    final List<IViolation> reported = new ArrayList<IViolation>();
    IRuleDescription description = ModelStubs.stub( IRuleDescription.class, "getRuleId", "RULE" );
    final IRuleDescriptor descriptor = ModelStubs.stub( IRuleDescriptor.class, "getRuleDescription", description );
    final RuleCheckingContext context = new RuleCheckingContext( FAGlobalProperties.INSTANCE, true );
    // The proxy answers only the three methods used here and returns null for all others; a null
    // answer for a primitive return type would make the proxy throw.
    IRuleEnforcer enforcer = (IRuleEnforcer)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] { IRuleEnforcer.class }, ( proxy, m, aArgs ) -> {
        switch( m.getName() ) {
          case "getContext":
            return context;
          case "getDescriptor":
            return descriptor;
          case "notifyViolationFound":
            // Every reported violation is kept so the test can count them and check their
            // identity.
            reported.add( (IViolation)aArgs[0] );
            return Boolean.TRUE;
          default:
            return null;
        }
      } );

    // unknown code (not assembly) at the beginning of a two-element path
    IUnprocessedCodeElement[] unprocessed = new IUnprocessedCodeElement[1];
    unprocessed[0] = ModelStubs.stub( IUnprocessedCodeElement.class, "getKind", IUnprocessedCodeElement.KIND_UNKNOWN,
                                      "getCfgElement", (Supplier<?>)() -> unprocessed[0] );
    FlowPath path = new FlowPath( unprocessed[0] );
    // A second element is appended so that the unknown code sits only at the beginning of the
    // path.
    path.appendLast( ModelStubs.stub( IPathElement.class, "getName", "end" ) );
    Violation violation = new Violation( path, enforcer, "violation" );
    List<Violation> violations = new ArrayList<Violation>();
    violations.add( violation );

    // This validator has no path beginning completer, so the violation has to be reported as
    // found.
    new NoPathCompletingValidator( enforcer, true ).validate( violations );

    // Exactly one report, and it is the same instance, not a copy or a rebuilt violation.
    assertEquals( 1, reported.size() );
    assertSame( violation, reported.get( 0 ) );
  }
}
