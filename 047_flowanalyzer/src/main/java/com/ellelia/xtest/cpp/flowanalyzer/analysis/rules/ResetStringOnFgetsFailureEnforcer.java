/*
 * Reports uses of a buffer written by a modeled stream-buffer call when the path can reach that
 * use on the branch where the call's result is zero and the buffer was not reassigned from an
 * integer constant in between. At each matched call's exit, the detector puts the buffer region in
 * a tracked set and has the rule state store a cloned path whose result is forced to zero. A later
 * integer-constant definition of that buffer drops the tracking. A later unmatched call that
 * touches the buffer asks the rule state whether the zero-result path can be simulated together
 * with the current path, and reports if it can.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.PathValiditySimulator;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.AbstractAffectedElementListener;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class ResetStringOnFgetsFailureEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Keys into a tracked set's values: METHOD holds the called method's name for the message, and
   * NO_OF_OMITTED_ELEMENTS holds the path length at the call's exit for the report.
   */
  private final static String METHOD = "method";
  private final static String NO_OF_OMITTED_ELEMENTS = "noOfOmittedElements";
  /**
   * Selects calls whose model entry has a STREAM_BUFFER aspect and yields the buffer argument they
   * affect.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> fgetsBufferMatcher;

  public ResetStringOnFgetsFailureEnforcer(InputStream aModelDescription, ParameterizableMap aRuleParameters, IRuleDescriptor aRuleDescriptor) {
    super(aRuleParameters, aRuleDescriptor);
    // Only one interpreter is registered, so the modeler is built from just the STREAM_BUFFER
    // aspect, read through the "buffer" key.
    IModelInterpreter[] modelInterpreters = { new SimpleModelAspectInterpreter(ModelAspectId.STREAM_BUFFER, "buffer") };
    IModelersBuilder<ModelMethodDescriptor> modelBuilder = UModels.buildModel(new InputStream[] { aModelDescription }, modelInterpreters);
    fgetsBufferMatcher = new MethodCallMatcher(modelBuilder.getModeler(ModelAspectId.STREAM_BUFFER));
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState aState) {
    return new ResetStringOnFgetsFailureViolationDetector(aState);
  }

  @Override
  protected RuleState createRuleState(FlowPath aStartingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory aFactory) {
    return new ResetStringOnFgetsFailureRuleState(aStartingPath, aFactory);
  }

  private class ResetStringOnFgetsFailureViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected ResetStringOnFgetsFailureViolationDetector(SimulationBasedRuleEnforcer.RuleState aState) {
      super(aState);
    }

    @Override
    public void postSimulation(IPathElement aElem) {
      super.postSimulation(aElem);
      final ResetStringOnFgetsFailureRuleState ruleState = (ResetStringOnFgetsFailureRuleState) getState();
      // At the exit the call's effects are already simulated, so both the buffer region and the
      // result region can be read from the current state.
      if (aElem instanceof MethodExit) {
        final MethodExit methodExit = (MethodExit) aElem;
        UAffectedElement.invokeActionOnAffectedElement(fgetsBufferMatcher, methodExit.getMethodCall(), ruleState, new AbstractAffectedElementListener() {

          @Override
          public void performAction(ILValue aAffectedValue, Region aAffectedRegion) {
            // The call's defined variable is where its result is stored; its region is what
            // fgetsCalled may force to zero.
            ILValue var = methodExit.getMethodCall().getDefinedVariable();
            Region definedVariableRegion = USimulationStateReading.getRegion(ruleState.getSimulationState(), var);

            // Reusing a set that already holds the region keeps a repeated call on the same buffer
            // from being tracked twice; its values are simply overwritten.
            TrackedSet trackedSet = ruleState.getFirstContainsTrackedSet(aAffectedRegion);
            if (trackedSet == null) {
              trackedSet = ruleState.getFirstEmptyTrackedSet();
            }
            trackedSet.add(aAffectedRegion);
            trackedSet.addValue(METHOD, methodExit.getMethodCall().getTargetMethod().getName());
            // For example, an exit reached when the path has 7 elements stores 6, which
            // violateAndContinueFlow later receives.
            trackedSet.addValue(NO_OF_OMITTED_ELEMENTS, getPath().getSize() - 1);

            ruleState.fgetsCalled(definedVariableRegion, aAffectedRegion);
          };

        });
      }
      else if (aElem instanceof IDefinition) {
        IDefinition defElem = (IDefinition) aElem;
        // Only the first defined variable is examined; for a write through a dereference the
        // pointer's own region is looked up instead, so assigning through the buffer pointer
        // counts as a write to the buffer.
        ILValue var = defElem.getDefinedVariables()[0];
        if (var instanceof PointerDeref) {
          PointerDeref pointerDeref = (PointerDeref) var;
          var = pointerDeref.getPointer();
        }
        Region region = USimulationStateReading.getRegion(ruleState.getSimulationState(), var);
        for (TrackedSet trackedSet : ruleState.getTrackedSetsArrayList()) {
          if (trackedSet.contains(region)) {
            // Check if it is definition from an integer constant
            IExpression definingExpression = defElem.getDefiningExpression();
            // Only the first value of the defining expression is evaluated, in the current state;
            // if it is an integer constant (an assignment of 0, say) the whole set and its values
            // are dropped, so no later use of that buffer reports.
            ISimpleExpression expr = definingExpression.getValues()[0];
            Value value = USimulationStateReading.getValue(getSimulationContext().getSimulationState(), expr);
            if (value instanceof IntegerConstant) {
              trackedSet.clear();
              trackedSet.clearValues();
            }
          }
        }
      }

      if (aElem instanceof MethodCallPathElement && !(aElem instanceof MethodEntering)) {
        MethodCallPathElement methodCall = (MethodCallPathElement) aElem;
        IMethodCall call = methodCall.getMethodCall();
        // Matched calls themselves are skipped, so passing the buffer to another such call is
        // never reported.
        if (fgetsBufferMatcher.match(call, call.getTargetMethod())) {
          return;
        }        
        // Every lvalue appearing in the call element is visited, and each one whose region is
        // tracked is checked.
        LValueTraverser.DEFAULT_INSTANCE.traverse(aElem, new ILValueVisitor() {

          @Override
          public void visit(ILValue aLValue) {
            Region region = USimulationStateReading.getRegion(ruleState.getSimulationState(), aLValue);
            TrackedSet trackedSet = ruleState.getFirstContainsTrackedSet(region);
            // Tracking alone is not enough; the report needs the stored zero-result path to be
            // feasible together with the current path.
            if (trackedSet != null && ruleState.shouldViolate(trackedSet)) {
              violateAndContinueFlow(
                  UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] {
                      UExpressionDumper.getPresentationForExpression(getPath(), aLValue), trackedSet.getValue(METHOD) }),
                  ((Integer) trackedSet.getValue(NO_OF_OMITTED_ELEMENTS)).intValue());
              // The region is removed and the values cleared after reporting, so one tracked
              // buffer yields at most one report.
              trackedSet.remove(region);
              trackedSet.clearValues();
            }
          }
        });
      }
    }
  }

  private class ResetStringOnFgetsFailureRuleState extends RuleState {
    /**
     * Maps each buffer region to a clone of the path at its call's exit in which the call's result
     * is set to zero.
     */
    private Map<Region, FlowPath> regionToFlowPath = new HashMap<>();

    public ResetStringOnFgetsFailureRuleState(FlowPath aPath, ITrackedSetFactory aFactory) {
      super(aPath, aFactory);
    }

    private void fgetsCalled(Region aBufferRegion, Region aAffectedRegion) {

      Value regionValue = USimulationStateReading.getRegionValue(getSimulationState(), aBufferRegion);
      // An entry is added only when the result is still unknown and scalar; otherwise the buffer
      // gets no entry and shouldViolate returns false for it.
      if (regionValue instanceof UnknownValue && aBufferRegion instanceof ScalarRegion) {
        // The path is cloned so that forcing the result to zero does not change the path still
        // being simulated.
        FlowPath cloneFlowPath = getPath().clone();
        ScalarRegion scalarRegion = (ScalarRegion) aBufferRegion;
        IModelGeneralType integerType = scalarRegion.getType();
        Value value = IntegerConstant.get(integerType, BigInteger.ZERO);
        cloneFlowPath.getSimulationState().setValue(aBufferRegion, value);
        regionToFlowPath.put(aAffectedRegion, cloneFlowPath);
      }
    }

    private boolean shouldViolate(TrackedSet aTrackedSet) {
      // Returns true at the first region whose stored path the validity simulator accepts with the
      // current path, and false if none is accepted or none has an entry.
      for (Region region : aTrackedSet) {
        if (regionToFlowPath.containsKey(region)) {
          FlowPath fgetsPath = regionToFlowPath.get(region);
          PathValiditySimulator validitySimulator = new PathValiditySimulator();          
          if (validitySimulator.simulate(fgetsPath, getPath(), getPathBuildingEnvironment())) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap aClones) throws CloneNotSupportedException {
      ResetStringOnFgetsFailureRuleState state = (ResetStringOnFgetsFailureRuleState) super.deepClone(aClones);
      // Copying the map gives each clone its own entries, so additions on one branch do not appear
      // in another; the FlowPath values themselves are shared.
      state.regionToFlowPath = new HashMap<>(regionToFlowPath);
      return state;
    }

  }
}
