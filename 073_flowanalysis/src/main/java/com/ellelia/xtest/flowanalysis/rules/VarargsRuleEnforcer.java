/*
 * Checks the order of variadic-argument calls on local va_list variables along forward flow paths.
 * The constructor reads one model stream into five call matchers (start, end, arg, copy, use). The
 * suspicious-point matcher starts tracking the region of each declared local whose type prints as
 * va_list. The violation detector then walks the path with a started flag that start and copy set
 * and end clears. Calls that break this order, and a tracked region removed while still started,
 * go through tryViolate, which can drop some reports outside aggressive mode.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathIterator;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;
import java.text.MessageFormat;

public abstract class VarargsRuleEnforcer extends ForwardRuleEnforcer {
  private IMethodCallMatcher<ModelMethodDescriptor> _vaStartMatcher = null;
  private IMethodCallMatcher<ModelMethodDescriptor> _vaEndMatcher = null;
  private IMethodCallMatcher<ModelMethodDescriptor> _vaArgMatcher = null;
  private IMethodCallMatcher<ModelMethodDescriptor> _vaCopyMatcher = null;
  private IMethodCallMatcher<ModelMethodDescriptor> _vaUseMatcher = null;
  /**
   * Holds the last va_list local declared; the suspicious-point matcher writes it and the detector
   * reads it only to fill {0} in message patterns, and each new declaration overwrites it.
   */
  private LocalVariable _definedVariable = null;
  
  protected VarargsRuleEnforcer(InputStream model, ParameterizableMap parameters) {
    super(parameters);
    // Each interpreter ties one aspect id to a model name, so getModeler below yields one modeler
    // per call kind; preSimulation in the detector consults the five matchers built from them.
    IModelersBuilder<ModelMethodDescriptor> builder =
        UModels.buildModel(
            new InputStream[] {model},
            new IModelInterpreter[] {
                new SingleAffectedValueInterpreter(ModelAspectId.VA_START_MODEL, "vaStart"),
                new SingleAffectedValueInterpreter(ModelAspectId.VA_END_MODEL, "vaEnd"),
                new SingleAffectedValueInterpreter(ModelAspectId.VA_ARG_MODEL, "vaArg"),
                new SingleAffectedValueInterpreter(ModelAspectId.VA_COPY_MODEL, "vaCopy"),
                new SingleAffectedValueInterpreter(ModelAspectId.VA_USE_MODEL, "vaUse")
            });
    _vaStartMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
        builder.getModeler(ModelAspectId.VA_START_MODEL));
    _vaEndMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
        builder.getModeler(ModelAspectId.VA_END_MODEL));
    _vaArgMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
        builder.getModeler(ModelAspectId.VA_ARG_MODEL));
    _vaCopyMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
        builder.getModeler(ModelAspectId.VA_COPY_MODEL));
    _vaUseMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
        builder.getModeler(ModelAspectId.VA_USE_MODEL));
  }
  
  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(final RuleState state) {
    return new VarargsSPMatcher(state);
  }

  @Override
  protected ViolationDetector createViolationDetector(final RuleState state) {
    return new VarargsViolationDetector(state);
  }

  private final class VarargsSPMatcher extends ForwardSuspiciousPointMatcher {

    protected VarargsSPMatcher(final RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement e) {
      // Only assignments whose CFG element has the DECLARATION flag set start tracking; other
      // elements go straight to the default handling.
      if (e instanceof ISimpleAssignment &&
          (e.getCfgElement().getFlags() & UCfeFlags.DECLARATION) != 0) {
        ISimpleAssignment assignment = (ISimpleAssignment)e;
        ILValue definedVariable = assignment.getDefinedVariable();
        if (definedVariable instanceof LocalVariable &&
            "va_list".equals(definedVariable.getType().toString())) { //$NON-NLS-1$
          // Tracking the region rather than the variable lets isTracked also match scalar regions
          // whose reference target is this region.
          addTracked(USimulationState.getRegion(getSimulationContext(), definedVariable));
          // Stored on the outer enforcer because the detector is a separate object that needs the
          // variable for its messages.
          VarargsRuleEnforcer.this._definedVariable = (LocalVariable) definedVariable;
        }
        return super.preSimulation(e);
      }
      return super.preSimulation(e);
    }
  }
  
  private final class VarargsViolationDetector extends ForwardViolationDetector {

    /**
     * True from an accepted start, or a copy into a tracked list, until the next end; every
     * handler and regionRemoval read it.
     */
    private boolean _started = false;
    
    protected VarargsViolationDetector(RuleState ruleState) {
      super(ruleState);
      // Set on the enclosing enforcer's shared path-building environment at construction, so these
      // guides apply to every path built afterwards, not only to this detector.
      VarargsRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);
      VarargsRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
    }
    
    /**
     * Searches the path's source text for a substring such as "va_end"; elements without a source
     * location are skipped, and the loop breaks before the final element, so that element's source
     * is never checked.
     */
    private boolean hasPathInstruction(String instruction) {
      IFlowPathIterator it = getPath().iterator();
      while (it.hasNext()) {
        IPathElement element = it.next();
        if (!it.hasNext()) {
          break;
        }
        SourceLocation sourceLocation = element.getCfgElement().getSourceLocation();
        if (sourceLocation != null) {
          String source = SourceUtil.getSource(sourceLocation);
          if (source.contains(instruction)) {
            return true;
          }
        }
      }
      return false;
    }
    
    /**
     * In aggressive mode every report goes through. Otherwise a level 1 report (list not started)
     * is dropped if the path text contains va_start or va_copy, levels 2 and 3 are dropped if it
     * contains va_end, and level 0 is always reported. For example, a level 3 report on a path
     * whose text contains va_end(ap) is suppressed.
     */
    private void tryViolate(String errorMessage, int warningLevel) {
      if (VarargsRuleEnforcer.this.isAggressiveMode()) {
        violate(VarargsRuleEnforcer.this, errorMessage);
        return;
      }
      if (warningLevel == 1 && (hasPathInstruction("va_start") || hasPathInstruction("va_copy"))) { //$NON-NLS-1$ //$NON-NLS-2$
        return;  
      } else if ((warningLevel == 2 || warningLevel == 3) && hasPathInstruction("va_end")) { //$NON-NLS-1$
        return;
      } else {
        violate(VarargsRuleEnforcer.this, errorMessage);
      }
    }
    
    /**
     * A value counts as tracked if its region is in the default tracked set, or if that region is
     * scalar and its reference target is in the set; expressions that are not lvalues never count.
     */
    private boolean isTracked(ISimpleExpression expression) {
      if (!(expression instanceof ILValue)) {
        return false;
      }
      Region region = USimulationState.getRegion(getSimulationContext(), (ILValue) expression);
      if (getState().getDefaultTrackedSet().contains(region)) {
        return true;
      }
      if (!(region instanceof ScalarRegion)) {
        return false;
      }
      region = USimulationState.getReferenceTargetIfCan((ScalarRegion) region, getSimulationContext());
      return region != null && getState().getDefaultTrackedSet().contains(region);
    }
    
    /**
     * The first argument is the list and the second must be the enclosing method's last parameter.
     * For f(int n, ...) with parameter names [n], va_start(ap, n) sets _started, while
     * va_start(ap, x), or any call in a method with no parameter names, reports pattern 0 at level
     * 0. A start while already started reports pattern 3 at level 3 and leaves the flag set.
     */
    private void handleVaStart(MethodEntering me) {
      ISimpleExpression[] exprs = me.getMethodCall().getBinaryDescriptor().getParameters();
      if (!isTracked(exprs[0])) {
        return;
      }
      if (_started) {
        tryViolate(MessageFormat.format(
            VarargsRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[3],
            _definedVariable),
            3);
        return;
      }
      IModelMethod m = me.getCfgElement().getCfg().getMethod();
      String[] parameterNames = m.getParameterNames();
      boolean shouldViolate = false;
      if (exprs[1] instanceof Parameter && parameterNames.length != 0) {
        Parameter p = (Parameter) exprs[1];
        String lastParam = parameterNames[parameterNames.length - 1];
        // A matching name is not enough: the parameter's scope must also belong to the method that
        // owns this CFG.
        if (!lastParam.equals(p.getName()) || !p.getScope().getMethod().equals(m)) {
          shouldViolate = true;
        }
      } else {
        shouldViolate = true;
      }
      if (shouldViolate) {
        tryViolate(VarargsRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], 0);
      } else {
        _started = true;
      }
    }
    
    /**
     * Ending a list that was not started reports pattern 1 at level 1; otherwise the flag is
     * cleared so a later start is accepted.
     */
    private void handleVaEnd(MethodEntering me) {
      ISimpleExpression[] exprs = me.getMethodCall().getBinaryDescriptor().getParameters();
      if (!isTracked(exprs[0])) {
        return;
      }
      if (!_started) {
        tryViolate(
            MessageFormat.format(
                VarargsRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1],
                _definedVariable),
            1);
        return;
      }
      _started = false;
    }
    
    /**
     * Only checks that the list is started; this handler never changes _started.
     */
    private void handleVaArg(MethodEntering me) {
      ISimpleExpression[] exprs = me.getMethodCall().getBinaryDescriptor().getParameters();
      if (!isTracked(exprs[0])) {
        return;
      }
      if (!_started) {
        tryViolate(
            MessageFormat.format(
                VarargsRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1],
                _definedVariable),
            1);
        return;
      }
    }
    
    /**
     * The destination (argument 0) is handled first and sets _started when it was clear, so the
     * source check below can fire only when the destination is untracked. For example,
     * va_copy(dst, ap) with only ap tracked and not started reports pattern 1, while a tracked
     * destination that is already started reports pattern 3 and returns.
     */
    private void handleVaCopy(MethodEntering me) {
      ISimpleExpression[] exprs = me.getMethodCall().getBinaryDescriptor().getParameters();
      if (isTracked(exprs[0])) {
        if (_started) {
          tryViolate(
              MessageFormat.format(
                  VarargsRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[3],
                  _definedVariable),
              3);
          return;
        }
        _started = true;
      }
      if (isTracked(exprs[1]) && !_started) {
        tryViolate(
            MessageFormat.format(
                VarargsRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1],
                _definedVariable),
            1);
        return;
      }
    }
    
    /**
     * Here the list is the last argument, not the first as in the other handlers; a list that is
     * untracked or already started passes without a report.
     */
    private void handleVaUse(MethodEntering me) {
      ISimpleExpression[] exprs = me.getMethodCall().getBinaryDescriptor().getParameters();
      if (isTracked(exprs[exprs.length - 1])) {
        if (!_started) {
          tryViolate(
              MessageFormat.format(
                  VarargsRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1],
                  _definedVariable),
              1);
          return;
        }
      }
    }
    
    /**
     * The matchers are tried in a fixed order and the first match wins; every branch ends in the
     * superclass call, so simulation continues whatever the handler reported.
     */
    @Override
    public boolean preSimulation(IPathElement e) {
      if (e instanceof MethodEntering) {
        MethodEntering me = (MethodEntering)e;
        IMethodDescriptor matchedMethod = _vaStartMatcher.getAssociatedObject(
            me.getMethodCall(), me.getTargetMethod(), getState().getSimulationState());
        if (matchedMethod != null) {
          handleVaStart(me);
          return super.preSimulation(e);
        }
        matchedMethod = _vaEndMatcher.getAssociatedObject(
            me.getMethodCall(), me.getTargetMethod(), getState().getSimulationState());
        if (matchedMethod != null) {
          handleVaEnd(me);
          return super.preSimulation(e);
        }
        matchedMethod = _vaArgMatcher.getAssociatedObject(
            me.getMethodCall(), me.getTargetMethod(), getState().getSimulationState());
        if (matchedMethod != null) {
          handleVaArg(me);
          return super.preSimulation(e);
        }
        matchedMethod = _vaCopyMatcher.getAssociatedObject(
            me.getMethodCall(), me.getTargetMethod(), getState().getSimulationState());
        if (matchedMethod != null) {
          handleVaCopy(me);
          return super.preSimulation(e);
        }
        matchedMethod = _vaUseMatcher.getAssociatedObject(
            me.getMethodCall(), me.getTargetMethod(), getState().getSimulationState());
        if (matchedMethod != null) {
          handleVaUse(me);
          return super.preSimulation(e);
        }
      }
      return super.preSimulation(e);
    }
    
    /**
     * Reports pattern 2 at level 2 only when the tracked snapshot holds exactly one region, that
     * region is the one being removed, and the list is still started; the superclass removal runs
     * in every case.
     */
    @Override
    public void regionRemoval(Region region) {
      TrackedSet trackedSet = getState().getDefaultTrackedSet();
      if (trackedSet.getSnapshotSet().size() == 1 && trackedSet.contains(region)) {
        if (_started) {
          tryViolate(
              MessageFormat.format(
                  VarargsRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[2],
                  _definedVariable),
              2);
        }
      }
      super.regionRemoval(region);
    }
  }

}
