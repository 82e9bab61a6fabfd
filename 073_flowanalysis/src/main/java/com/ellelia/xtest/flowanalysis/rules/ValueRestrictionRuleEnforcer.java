package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReferenceCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.presentation.ImportantValuesDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.ImportantValuesProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.PathValueDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.RegionReferencesDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Base class for rules which restrict assigning certain constant values to certain specific
 * variables (attributes, file handlers, return values from functions, etc.).
 */
public abstract class ValueRestrictionRuleEnforcer extends BackwardSimulationBasedRuleEnforcer {

  /**
   * Tracked value provider indicates values, which were tracked in order to detect restricted value.
   * 
   */
  public static final class TrackedValueProvider extends ImportantValuesProvider {

    private final BackwardRuleState _state;

    public TrackedValueProvider(IViolation violation, BackwardSimulationBasedRuleEnforcer ruleEnforcer) {
      super(violation, ruleEnforcer, new ImportantValuesDumper.FilterArithmeticValuesDumper());
      _state = (BackwardRuleState)violation.getPath().getFlowPath().getState();
    }

    @Override
    protected Collection<References.Reference> lookUpImportantValues(Set<Region> trackedSet) {
      PathSimulationState simulationState = getCurrentSimulationState();
      // Only regions holding the same value as the tracked region are reported as important.
      Value trackedValue = simulationState.getValue(_state.getTrackedRegion());
      Collection<References.Reference> importantValues = new ArrayList<References.Reference>();
      ReferenceCollector referencesCollector = new ReferenceCollector(simulationState, null, new RegionReferencesDumper.VisibleStateVisitor());
      for (Region region : trackedSet){
        if (!UObject.equals(trackedValue, simulationState.getValue(region))){
          continue;
        }
        importantValues.addAll(referencesCollector.getReferencesCollection(region));
      }
      return importantValues;
    }

  }

  protected ValueRestrictionRuleEnforcer(ParameterizableMap parameters){
    super(parameters);
  }

  protected abstract class RestrictedValueDetector {

    /**
     * Defines whether given value leads to a violation in the rule.
     * @param region the symbolic region which holds the value
     * @param value the value to check
     * @return <code>true</code> if the violation is found, otherwise <code>false</code>
     */
    public boolean leadsToViolation(Region region, Value value) {
      // Non-constant values never lead to a violation unless a subclass overrides this method.
      return (value instanceof Constant)? leadsToViolation((Constant) value) : false;
    }
    
    /**
     * Defines whether given constant leads to a violation in the rule.
     * @param constant the constant to check
     * @return <code>true</code> if the violation is found, otherwise <code>false</code>
     */
    protected abstract boolean leadsToViolation(Constant constant);

    /**
     * Returns the value which is used during violation building.
     * @param pathElement the element where the violation is checked
     * @return the value which is used during violation building or <code>null</code>
     */
    protected abstract ITyped getCausedValue(IPathElement pathElement);
    
    /**
     * Creates the violation for the rule.
     * @param state the rule state which includes the essential determinants of the violation
     * @param listener the listener indicating violation
     */
    protected final void violate(BackwardRuleState state, RuleListener listener){
      FlowPath          path = state.getPath();
      String sErrorMessage = getErrorMessage(state, path);

      // The violation is anchored at the path's first element with the point marker 'P', and
      // setViolation may turn the default instruction into FINISH.
      listener.getViolationCheckResult().setViolation(new Violation(path, 
          path.getFirstElementPointer(), 
          ValueRestrictionRuleEnforcer.this, 
          sErrorMessage,
          'P'));
    }

    /**
     * Determines the content of the errorMessage to display in violation.
     * @param state the rule state which includes the essential determinants of the message
     * @param path  the path to check.
     */
    protected String getErrorMessage(BackwardRuleState state, FlowPath path){
      final PathValueDumper pathValueDumper = new PathValueDumper();
      // The caused value is looked up on the last path element; it may be null if the subclass
      // returns none.
      ITyped assignedValue = getCausedValue(path.getLastPathElement());
      String errorMessage = UFormat.format(
          getDescriptor().getErrorMessagePatterns()[0],
          new Object[] { pathValueDumper.dumpPathValue(path, assignedValue),
              state.getCauseMessage() });
      return errorMessage;
    }
  }

  protected abstract class ValueKnownDetector extends FactsPropagationDeclaringDetector {

    private static final String _isArrayElementAccess = "isArrayElementAccess"; //$NON-NLS-1$

    public ValueKnownDetector(SimulationBasedRuleEnforcer.RuleState state) {
      super(state);
    }

    @Override
    public void regionValueKnown(Region region, Value value){
      BackwardRuleState state = (BackwardRuleState)getState();
      if (!state.getTrackedRegion().equals(region)){
        return;
      }
      RestrictedValueDetector detector = getRestrictedValueDetector();
      // A restricted value seen through an array element with unknown index is not reported; the
      // region is dropped from tracking, as it is for any value that does not violate.
      if (detector.leadsToViolation(region, value) && !isArrayElementAccess(region)){
        detector.violate(state, this);
      } else{
        regionRemoval(region);
      }
    }

    /*
     * An array element with unknowm index contains restricted value.
     * At the time further processing the array element can not be replaced by an array are, but only
     * the elements which are compound of processed array element needed to be processed. These elements
     * should be treaded as array elements to avoid report wrong violation.
     */
    private boolean isArrayElementAccess(Region region){
      for (TrackedSet ts : getState().getTrackedSetsArrayList()){
        // Only tracked sets marked with the array-element key count.
        if (ts.contains(region) && ts.containsKey(_isArrayElementAccess)){
          return true;
        }
      }
      return false;
    }

    protected abstract RestrictedValueDetector getRestrictedValueDetector();
  }

  @Override
  protected IPresentationProvider createPresentationProvider(IViolation violation) {
    return new TwoPassesPresentationProvider(new TrackedValueProvider(violation, this));
  }

  @Override
  public boolean usesSlices() {
    return true;
  }

}
