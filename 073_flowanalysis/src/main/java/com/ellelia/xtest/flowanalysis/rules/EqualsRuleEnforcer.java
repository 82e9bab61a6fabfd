/*
 * Checks an equals-like method by forward simulation: the matcher fixes the method's single
 * parameter to the expression a subclass supplies, and the detector compares each top-level return
 * value with the expected result. Candidate violations are buffered for each suspicious point
 * instead of being reported at once. They are reported only if, once all paths are built, no path
 * returned the expected or an undecided value and the listener saw no cancelled path. The buffer
 * is cleared when analysis of a suspicious point finishes, and the matcher resets the flags when a
 * new point activates.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.NotifyCancelledPathsPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.SimpleRhsProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.checker.rule.EqualsRule;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.List;

public abstract class EqualsRuleEnforcer extends ForwardRuleEnforcer {

   /**
    * Set when a path returns the expected or an undecided value, or when a path is cancelled; once
    * set, no further candidates are buffered and none are reported.
    */
   private boolean _bWasAnyPathOk = false;
   /**
    * Result the method must return for the simulated argument; a definite return of the other
    * value is a candidate violation.
    */
   private final boolean _bExpectedReturn;
   /**
    * Records whether path building cancelled any path; a cancelled path blocks reporting just as a
    * path returning the expected value does.
    */
   private final NotifyCancelledPathsPathBuilderListener _pathBuilderListener;
   /**
    * Candidate violations for the current suspicious point, held until postBuildPaths decides
    * whether to report them.
    */
   private final List<IViolation> _violations = new ArrayList<>();

   protected EqualsRuleEnforcer( ParameterizableMap params, boolean bExpectedReturn ) {
      super(params);
      _bExpectedReturn = bExpectedReturn;
      _pathBuilderListener = new NotifyCancelledPathsPathBuilderListener();
   }

   /**
    * Expression assigned to the single parameter before the method body is simulated.
    */
   protected abstract IExpression getParameterExpression( IModelMethod method );

   @Override
   public IPresentationProvider getPresentationProvider( IViolation violation ) {
      return new PredefinedPresentationProvider(violation, null, null);
   }

   @Override
   public IPathBuilderListener getPathBuilderListener() {
      return _pathBuilderListener;
   }

   @Override
   protected void postBuildPaths() {
      super.postBuildPaths();

      // Checked again here because the flag was last updated at a return statement, so a later
      // cancellation would otherwise be missed.
      _bWasAnyPathOk = _bWasAnyPathOk || _pathBuilderListener.isAnyPathCancelled();

      // Example: in a reflexive check where every path returns false, one violation is buffered
      // per path and all are reported; a single path returning true suppresses them all.
      if (!_bWasAnyPathOk) {
         for (IViolation violation : _violations) {
            reportViolation(violation);
         }
      }
   }

   @Override
   public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
      super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
      // Clears the buffer so that candidates from this point cannot be reported for the next
      // suspicious point.
      _violations.clear();
   }

   /**
    * Accepts a method only when its name equals the rule's configured equals method name and it
    * has exactly one parameter whose type name equals the configured parameter type name; a null
    * method is rejected.
    */
   @Override
   public boolean canContainSuspiciousPoint( IModelMethod method ) {
      if (method == null) {
         return false;
      }

      // The cast requires the descriptor to be an EqualsRule.
      EqualsRule rule = (EqualsRule)getDescriptor();

      if (!rule.getEqualsMethodName().equals(method.getName())) {
         return false;
      }

      IModelGeneralType[] aTypes = method.getParameterGeneralTypes();
      if (aTypes.length != 1) {
         return false;
      }

      if (!rule.getEqualsMethodParameterTypeName().equals(aTypes[0].getName())) {
         return false;
      }

      return true;
   }

   @Override
   protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
      return new EqualsSuspiciousPointMatcher(state);
   }

   @Override
   protected ViolationDetector createViolationDetector( RuleState state ) {
      return new EqualsViolationDetector(state);
   }

   private final class EqualsViolationDetector extends ForwardViolationDetector {

      private EqualsViolationDetector( RuleState ruleState ) {
         super(ruleState);
      }

      @Override
      public final boolean shouldProcessFurther() {
         return !isCancelingInstruction();
      }

      @Override
      public boolean preSimulation( IPathElement element ) {
         PathSimulationState simulationState = getState().getSimulationState();

         // Only return statements with exactly one entry on the calls stack are judged here; all
         // other elements go to the inherited simulation.
         if (!(element instanceof IReturnStatement) || simulationState.getEnvironment().getCallsStackVariables().size() != 1) {
            return super.preSimulation(element);
         }

         final IReturnStatement statement = (IReturnStatement)element;
         ISimpleExpression returnedValue = statement.getReturnedValue();
         // Null means the guide could not decide the returned boolean on this path.
         final Boolean value = getPathBuildingEnvironment().getPathBuildingGuide().getBooleanValue(simulationState,
                  returnedValue);

         _bWasAnyPathOk = _bWasAnyPathOk || _pathBuilderListener.isAnyPathCancelled();

         // Example: for the null check, which expects false, a path that definitely returns true
         // while no path has yet been ok is cloned and buffered, using the first error message
         // pattern.
         if (value != null && value.booleanValue() != _bExpectedReturn && !_bWasAnyPathOk) {
            FlowPath path = getPath().clone();

            FinishedFlowPath finishedPath = new FinishedFlowPath(path);
            IViolation violation = new Violation(finishedPath, path.getViolationBeginningPointer(), EqualsRuleEnforcer.this,
                     getDescriptor().getErrorMessagePatterns()[0], 'P');
            _violations.add(violation);
         } else if (value == null || value.booleanValue() == _bExpectedReturn) {
            _bWasAnyPathOk = true;
         }

         // Judged return statements never fall through to the inherited preSimulation.
         return false;
      }

   }

   private final class EqualsSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher {

      EqualsSuspiciousPointMatcher( RuleState ruleState ) {
         super(ruleState);
      }

      @Override
      public boolean preSimulation( IPathElement element ) {
         //find here suspicious point
         if (canBeSuspiciousPoint(element)) {
            IControlFlowElement cfgElement = element.getCfgElement();
            IMethodCfg methodCfg = cfgElement.getCfg();
            IModelMethod method = methodCfg.getMethod();

            MethodParameterScope parameterScope = methodCfg.getParameterScope();
            if (parameterScope == null) {
               // If the parameter scope is missing or does not hold exactly one parameter, nothing
               // is assigned and the simulation continues.
               return true;
            }
            IParameter[] aParameters = parameterScope.getParameters();
            if (aParameters == null || aParameters.length != 1) {
               return true;
            }

            RuleState ruleState = getState();
            ISimulationContext context = ruleState.getSimulationContext();

            // Builds an assignment from the subclass's expression and applies it in the forward
            // direction to the region of the only parameter.
            IAssignmentSimulator assignSimulator = SimpleRhsProcessor.INSTANCE.process(getParameterExpression(method),
                     context);
            assignSimulator.simulate(context, ruleState.getSimulationState().getEnvironment().getRegion(aParameters[0]),
                     ForwardSimulationDirection.INSTANCE);
            //the single parameter now holds the value given by getParameterExpression

            if (ruleState.isActive(this)) {
               //could match
               getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
               // Path-building guides are set first, then both flags are reset so that state left
               // from an earlier suspicious point cannot suppress or add reports, and only then
               // does the violation search begin.
               getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
               _bWasAnyPathOk = false;
               _pathBuilderListener.resetAnyPathCancelled();

               ruleState.activateViolationSearch();
            }
         }

         return true;
      }

   }

   /**
    * Narrower than canContainSuspiciousPoint: the element must also be a method leader, and the
    * parameter scope must exist and hold exactly one parameter.
    */
   @Override
   public boolean canBeSuspiciousPointImpl( IPathElement element ) {
      IControlFlowElement cfgElement = element.getCfgElement();
      IMethodCfg methodCfg = cfgElement.getCfg();
      IModelMethod method = methodCfg.getMethod();

      if (!canContainSuspiciousPoint(method)) {
         return false;
      }
      //is leader?
      if (!UControlFlowElement.isMethodLeader(cfgElement)) {
         return false;
      }
      MethodParameterScope parameterScope = methodCfg.getParameterScope();
      if (parameterScope == null) {
         return false;
      }
      IParameter[] aParameters = parameterScope.getParameters();
      if (aParameters == null || aParameters.length != 1) {
         return false;
      }

      return true;
   }

}
