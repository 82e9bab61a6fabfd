/*
 * Tracks the third member of an entry-point method's scope and reports uses of its still-unchanged
 * value that occur after a call matching a loaded method model. The enforcer decides which path
 * elements can start a suspicious path. At such a scope start, the matcher adds that member's
 * region to the default tracked set. When the rule state is active, it also makes path building
 * enter every callee without exiting and switches on violation search. The detector snapshots each
 * tracked region's value when it first sees it and waits for a method entering that the model
 * matches. From then on it reports named variables, direct or behind an array access, whose region
 * still holds its snapshot. Each report goes through a transition that stores the violation on the
 * rule listener's result.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.NamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathComments;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InvEnvRuleEnforcer extends ForwardRuleEnforcer {
  /**
   * Holds the check methods loaded from the model; a non-null descriptor for a call marks the
   * point after which the tracked value must not be used unchanged.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _envpModifiedMethodMatcher;

  public InvEnvRuleEnforcer(InputStream model, ParameterizableMap params,
      IRuleDescriptor descriptor) {
    super(params, descriptor);

    // The model comes from the single given stream, and the interpreter maps each entry's
    // "checkMethodName" attribute onto the CHECK_METHOD_NAME aspect, whose modeler backs the
    // matcher.
    final IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(
        new InputStream[] { model },
        new IModelInterpreter[] {
            new SingleAffectedValueInterpreter(ModelAspectId.CHECK_METHOD_NAME, "checkMethodName") });//$NON-NLS-1$

    _envpModifiedMethodMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
        builder.getModeler(ModelAspectId.CHECK_METHOD_NAME));
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
    return new InvEnvRuleSPMacher(state);
  }

  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement element) {
    return UControlFlowElement.isInterestingMethodLeader(element.getCfgElement())
        && isSuspiciousMainMethod(element);
  }

  /**
   * True only for a scope start whose method has the entry-point flag and whose scope lists
   * exactly three members; a flagged scope with two members returns false.
   */
  private boolean isSuspiciousMainMethod(IPathElement element) {
    if (!(element instanceof IScopeStart)) {
      return false;
    }

    final IModelMethod startMethod = ((IScopeStart) element).getScope().getMethod();
    if (!UFlags.isEntryPoint(startMethod.getFlags())) {
      return false;
    }

    final IScopedVariable[] parameters = ((IScopeStart) element).getScope().getMembers();
    if (parameters.length != 3) {
      return false;
    }
    return true;
  }

  /**
   * Runs before each element is simulated and, at a qualifying scope start, seeds tracking and
   * starts violation search.
   */
  private final class InvEnvRuleSPMacher extends ForwardSuspiciousPointMatcher {
    protected InvEnvRuleSPMacher(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement pathElement) {
      if (UControlFlowElement.isInterestingMethodLeader(pathElement.getCfgElement())
          && isSuspiciousMainMethod(pathElement)) {
        final RuleState state = getState();
        // Repeats the type and size checks so the cast and the index 2 below stay valid on their
        // own.
        if (!(pathElement instanceof IScopeStart)) {
          return false;
        }
        final IScopedVariable[] parameters = ((IScopeStart) pathElement).getScope().getMembers();
        if (parameters.length != 3) {
          return false;
        }

        // track the third entry point parameter (environment)
        getState().getDefaultTrackedSet()
            .add(USimulationState.getRegion(getPath().getSimulationContext(), parameters[2]));
        // Path building changes only when this matcher is active in the state; DONT_EXIT keeps the
        // path inside calls and ALL_METHODS analyses all callees, so both the matched call and
        // later uses inside callees can be reached.
        if (state.isActive(this)) {
          InvEnvRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
          InvEnvRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
          state.activateViolationSearch();
        }
      }

      // The base handling runs for every element, qualifying or not.
      return super.preSimulation(pathElement);
    }
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new InvEnvRuleViolationDetector(state);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation problem) {
    return new PredefinedPresentationProvider(problem, problem.getImportantPoints(), null, null,
        problem.getComments());
  }

  private class InvEnvRuleViolationDetector extends ForwardViolationDetector {

    /**
     * Name of the first matched call; while it is null, each method entering is tried against the
     * model, so later matches are not recorded.
     */
    private String _methodName;
    /**
     * Stays true until a matched call is seen; only after that are elements checked for uses.
     */
    private boolean _canUseEnvp = true;
    private IFlowPathElementPointer _importantElement;
    /**
     * Value each tracked region held the first time it was seen after simulation; later reads are
     * compared with this snapshot.
     */
    private Map<Region, Value> _regionToValue = new HashMap<>();

    protected InvEnvRuleViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void postSimulation(IPathElement element) {
      // The base method runs first, so the simulation state already reflects this element when
      // values are read.
      super.postSimulation(element);
      Set<Region> regions = getState().getDefaultTrackedSet().getContainer();
      for (Region region : regions) {
        // Only the first value is stored, so a region written later no longer equals its snapshot
        // and is not reported.
        if (!_regionToValue.containsKey(region)) {
          Value regionValue = USimulationState.getRegionValue(getSimulationContext(), region);
          _regionToValue.put(region, regionValue);
        }
      }
      if (_methodName == null && element instanceof MethodEntering) {
        checkSuspiciousMethodEntering((MethodEntering) element, getPath().getLastElementPointer());
      }
      // The flag is checked after the matching step, so the matched method entering itself is
      // checked too, and its own arguments can be reported.
      if (!_canUseEnvp) {
        checkElement(element);
      }
    }

    private void checkElement(IPathElement element) {
      if (element instanceof ISimpleAssignment) {
        ISimpleAssignment assignElem = (ISimpleAssignment) element;
        // For an assignment, each value it accesses is checked; for a method entering, each value
        // accessed by the call expression.
        for (ISimpleExpression empprResult : assignElem.getAccessedValues()) {
          checkISimpleExpression(empprResult);
        }
      } else if (element instanceof MethodEntering) {
        MethodEntering methodEntering = (MethodEntering) element;
        for (ISimpleExpression result : methodEntering.getMethodCall().getAccessedValues()) {
          checkISimpleExpression(result);
        }
      }
    }

    /**
     * A named variable is reported when its region has a snapshot equal to its current value. For
     * example, if env's region was snapshotted as V and a later statement reads env while its
     * value is still V, violate("env") runs; if env was reassigned to W, nothing is reported.
     * Regions without a snapshot never match.
     */
    private void checkISimpleExpression(ISimpleExpression value) {
      if (value instanceof NamedVariable) {
        Region region = USimulationState.getRegion(getPath().getSimulationContext(),
            (NamedVariable) value);
        Value regionValue = USimulationState.getRegionValue(getSimulationContext(), region);
        if (_regionToValue.get(region) != null
            && _regionToValue.get(region).equals(regionValue)) {
          violate(((NamedVariable) value).getName());
        }
      } else if (value instanceof ArrayElementAccess) {
        // For an array element access, the array expression is checked instead, so env[0] is
        // reported under env's name.
        checkISimpleExpression(((ArrayElementAccess) value).getArray());
      }
    }

    private void checkSuspiciousMethodEntering(MethodEntering methEntering,
        IFlowPathElementPointer pathElemPointer) {
      // The descriptor is non-null only when the model matches this call and its target under the
      // current simulation state.
      ModelMethodDescriptor des =
          _envpModifiedMethodMatcher.getAssociatedObject(methEntering.getMethodCall(),
              methEntering.getTargetMethod(), getPath().getSimulationState());
      if (des != null) {
        _importantElement = pathElemPointer;
        _methodName = methEntering.getTargetMethod().getName();
        _canUseEnvp = false;
      }
    }

    /**
     * Reports a violation for the given parameter and continues the analysis.
     */
    private void violate(String sParamName) {
      // The path comment is anchored at the matched call's element and names the called method.
      ViolationPathComments comments = new ViolationPathComments();
      comments.append(_importantElement.getElementNumber(),
          UFormat.format(Messages.INVENV_CALL_METHOD, _methodName));
      // The first error pattern is filled with the parameter name first and then the method name.
      String sMessage = UFormat.format(InvEnvRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], sParamName,
          _methodName);
      // The violation is built on a clone of the current path, taken before the analysis
      // continues.
      FinishedFlowPath path = new FinishedFlowPath(getState().getPath().clone());
      final Violation violation = new Violation(path, path.getFlowPath().getViolationBeginningPointer(), InvEnvRuleEnforcer.this, sMessage, 'P', comments.keySet(), comments);
      // Analysis continues after the report, so one path can produce several violations, one for
      // each matching read.
      violateAndContinue(new InvEnvViolationTransition(getState(), violation));
    }

  }

  /**
   * Carries an already-built violation into the rule state when the rule engine applies the
   * transition.
   */
  protected final class InvEnvViolationTransition extends RuleListener.ViolationTransition {
    private static final long serialVersionUID = 1L;
    private final Violation _violation;

    protected InvEnvViolationTransition(RuleState state, Violation violation) {
      super(state, InvEnvRuleEnforcer.this);
      _violation = violation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(RuleState state) {
      // The violation is stored on the given state's listener, then the same violation is copied
      // to the transition's own state when one is set, so both hold it.
      state.getRuleListener().getViolationCheckResult().setViolation(_violation);
      RuleState currentState = getState();
      if (currentState != null) {
        currentState.getRuleListener().getViolationCheckResult().setViolation(
            (Violation) state.getRuleListener().getViolationCheckResult().getViolation());
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getErrorMessage() {
      return _violation.getErrorMessagePattern();
    }
  }
}
