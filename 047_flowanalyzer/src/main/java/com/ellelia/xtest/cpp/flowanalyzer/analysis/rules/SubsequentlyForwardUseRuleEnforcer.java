/*
 * Reports an expression whose memory region was passed on through a forward-parameter call and is
 * then used again later on the same flow path. The enforcer loads a model that marks which
 * parameters are forwarded, and its detector checks each simulated path element. At a method exit,
 * regions passed through a matched call start being tracked, and the path position is stored with
 * them. A later forwarding call, an accessed value, or a region that refers to a tracked region
 * then raises a violation, once for the set that holds the region.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class SubsequentlyForwardUseRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
  /**
   * Matches calls against the forward-parameter aspect of the loaded model; postSimulation uses it
   * at method exits to pick out the forwarded arguments.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _forwardParameterMatcher;

  protected SubsequentlyForwardUseRuleEnforcer( InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor )
  {
    super( parameters, descriptor );

    // Builds the model from the single given stream, with one interpreter that reads the
    // forward-parameter aspect under the "frwd_param" key; the matcher below is built from that
    // aspect's modeler.
    final IModelersBuilder<ModelMethodDescriptor> modelBuilder = UModels.buildModel(
        new InputStream[] { model },
        new IModelInterpreter[] { new SimpleModelAspectInterpreter( ModelAspectId.FORWARD_PARAMETER, "frwd_param" ) } );
    _forwardParameterMatcher = new MethodCallMatcher<>( modelBuilder.getModeler( ModelAspectId.FORWARD_PARAMETER ) );
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new SubsequenlyForwardUseViolationDetector(state);
  }

  private class SubsequenlyForwardUseViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    public SubsequenlyForwardUseViolationDetector(RuleState state)
    {
      super(state);
    }

    /**
     * Runs the base simulation step first, so the rule works on the state after this element has
     * been simulated.
     */
    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      final SubsequentlyForwardUseRuleState ruleState = (SubsequentlyForwardUseRuleState) getState();

      if (element instanceof MethodExit) {
        final MethodExit methodExit = (MethodExit) element;
        final List<ISimpleExpression> affectedElements = UAffectedElement.getAffectedElementsForMatcher(methodExit, ruleState,
            _forwardParameterMatcher);
        for (final ISimpleExpression affectedElement : affectedElements) {
          final Region affectedRegion = UAffectedElement.getRegionForAffectedElement(affectedElement, ruleState);
          // Expressions that resolve to no region are skipped.
          if (affectedRegion != null) {
            // A region that is already tracked and not yet reported is reported here, so
            // forwarding it a second time counts as a use; otherwise a region that is not yet
            // tracked starts a new tracked set.
            if (!tryViolate(affectedRegion, affectedElement)) {
              if (!ruleState.isRegionTracked(affectedRegion)) {
                // Stores the index of this exit on the path: for example, a path of 5 elements
                // stores 4, which tryViolate later passes to violateAndContinueFlow.
                ruleState.addRegionToTrackedSet(affectedRegion, getPath().getSize() - 1);
              }
            }
          }
        }
      } else {
        IControlFlowElement controlFlowElement = element.getCfgElement();
        checkExpressionsForViolation(controlFlowElement.getAccessedValues(), true);
      }
    }

    /**
     * For each expression, the regions that refer to its region are checked before the region
     * itself when checkReferringRegions is set.
     */
    private void checkExpressionsForViolation(ISimpleExpression[] expressions, boolean checkReferringRegions)
    {
      for (ISimpleExpression simpleExpression : expressions) {
        final Region affectedRegion = UAffectedElement.getRegionForAffectedElement(simpleExpression, getState());
        if (checkReferringRegions) {
          for (final Region referringRegion : USimulationStateReading.getReferringRegions(getState().getSimulationState(), affectedRegion)) {
            tryViolate(referringRegion, simpleExpression);
          }
        }
        tryViolate(affectedRegion, simpleExpression);
      }
    }

    /**
     * Returns true only when a report was raised; marking the region as reported stops later uses
     * that fall in the same tracked set from reporting again.
     */
    private boolean tryViolate(Region region, ISimpleExpression expression) {
      final SubsequentlyForwardUseRuleState ruleState = (SubsequentlyForwardUseRuleState) getState();
      if (ruleState.isRegionTracked(region) && ruleState.shouldViolateOnRegion(region)) {
        // Fills the first error-message pattern with the text shown for the offending expression
        // on this path.
        final String errorMessage = MessageFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                UExpressionDumper.getPresentationForExpression(getPath(), expression));
        violateAndContinueFlow(errorMessage, ruleState.getNoOfOmittedElements(region));
        ruleState.setRegionReported(region);
        return true;
      } else {
        return false;
      }
    }
  }

  private class SubsequentlyForwardUseRuleState extends RuleState {
    // Indexed one position behind the tracked sets list.
    private List<Integer> _omittedElements = new ArrayList<Integer>();
    /**
     * Holds one reported flag per added tracked set, in the same order as _omittedElements and
     * indexed the same way.
     */
    private List<Boolean> _reportedRegions = new ArrayList<Boolean>();

    public SubsequentlyForwardUseRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory )
    {
      super( path, trackedSetFactory );
    }

    /**
     * Scans the tracked sets in order and stops at the first set that contains the region.
     */
    private boolean isRegionTracked(Region region) {
      for (final TrackedSet trackedSet : getTrackedSetsArrayList()) {
        if (trackedSet.contains(region)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Each call adds a fresh tracked set that holds only this region, then appends a matching
     * count and an unreported flag, so the three lists grow in step.
     */
    public void addRegionToTrackedSet(Region region, int omittedElements) {
      addNewTrackedSet().add(region);
      _omittedElements.add(omittedElements);
      _reportedRegions.add(false);
    }

    /**
     * Finds the first tracked set that contains the region; the set at list position k reads count
     * entry k-1, so position 2 reads entry 1. Returns 0 when no set contains the region.
     */
    public int getNoOfOmittedElements(Region region) {
      int index = 0;
      for (final TrackedSet trackedSet : getTrackedSetsArrayList()) {
        if (trackedSet.contains(region)) {
          return _omittedElements.get(index - 1);
        }
        index++;
      }
      return 0;
    }

    public boolean shouldViolateOnRegion(Region region) {
      // Starting at -2 and incrementing before the test gives the same k-1 offset as
      // getNoOfOmittedElements.
      int i = -2;
      for (final TrackedSet trackedSet : getTrackedSetsArrayList()) {
        i++;
        if (trackedSet.contains(region)) {
          return !_reportedRegions.get(i);
        }
      }
      // Untracked regions are never reported.
      return false;
    }

    /**
     * Sets only the flag of the first tracked set that contains the region, matching the lookup in
     * shouldViolateOnRegion.
     */
    public void setRegionReported(Region region) {
      int i = -2;
      for (final TrackedSet trackedSet : getTrackedSetsArrayList()) {
        i++;
        if (trackedSet.contains(region)) {
          _reportedRegions.set(i, true);
          return;
        }
      }
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones )
      throws CloneNotSupportedException
    {
      final SubsequentlyForwardUseRuleState clone = (SubsequentlyForwardUseRuleState) super.deepClone(clones);
      // Both lists are copied into new ArrayLists, so counts and flags changed through one clone
      // do not show in the other.
      clone._omittedElements = new ArrayList<Integer>(_omittedElements);
      clone._reportedRegions = new ArrayList<Boolean>(_reportedRegions);
      return clone;
    }
  }

  /**
   * Supplies the state subclass that the detector casts getState() to; the casts in postSimulation
   * and tryViolate rely on this.
   */
  @Override
  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
    return new SubsequentlyForwardUseRuleState(startingPath, trackedSetFactory);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    // Presents violations with the predefined provider, passing null for its two other arguments.
    return new PredefinedPresentationProvider(violation, null, null);
  }
}
