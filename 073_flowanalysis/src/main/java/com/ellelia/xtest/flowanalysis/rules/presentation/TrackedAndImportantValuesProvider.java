/*
 * Splits the regions of a tracked set into tracked ones, which hold the same value as the rule
 * state's tracked region, and important ones, which hold any other value, collecting each region's
 * visible references. lookUpImportantValues stores the tracked references in _trackedRegions and
 * returns the important ones. createImportantValuesInfo reads the field last written by
 * lookUpImportantValues, and passes it with the important values to BoundsCheckingElementInfo.
 * That class lists the dumped tracked values before the superclass's tracked-variable entries.
 */
package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReferenceCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping.USimulationStateDumping;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Provides presentation for symbolic state based rule violations denoting values that determine
 * violation results (the important ones) and original declaration of the values (the tracked ones)
 * or it references.
 */
public class TrackedAndImportantValuesProvider
  <BRS extends BackwardSimulationBasedRuleEnforcer.BackwardRuleState>
  extends ImportantValuesProvider {
  /**
   * Replaced as a whole by each lookUpImportantValues call; it is an empty list until the first
   * call.
   */
  protected Collection<References.Reference> _trackedRegions = new ArrayList<References.Reference>();
  protected final BRS _state;

  public TrackedAndImportantValuesProvider(IViolation violation,
                                           BackwardSimulationBasedRuleEnforcer ruleEnforcer) {
    this(violation, ruleEnforcer, new ImportantValuesDumper.FilterArithmeticValuesDumper());
  }

  public TrackedAndImportantValuesProvider(IViolation violation,
                                           BackwardSimulationBasedRuleEnforcer ruleEnforcer,
                                           ImportantValuesDumper importantValuesDumper) {
    super(violation, ruleEnforcer, importantValuesDumper);
    // Taken from the state of the violation's path; at run time the cast checks only the
    // BackwardRuleState bound, not BRS itself.
    _state = (BRS)violation.getPath().getFlowPath().getState();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final Collection<References.Reference>
  lookUpImportantValues(final Set<Region> trackedSet) {
    Collection<References.Reference> trackedRegions = new ArrayList<References.Reference>();
    Collection<References.Reference> importantValues = new ArrayList<References.Reference>();
    // The original set size, fake regions included, decides below whether a fake region may be
    // skipped.
    int trackedRegionsCount = trackedSet.size();
    PathSimulationState simulationState = getCurrentSimulationState();
    Value trackedValue = simulationState.getValue(_state.getTrackedRegion());
    // True only when the tracked value is referenced from more than one region; a null tracked
    // value gives false.
    boolean multipleTrackedValueReferences = trackedValue != null
      ? simulationState.getReferringRegions(trackedValue).size() > 1 : false;
    ReferenceCollector referenceCollector = new ReferenceCollector(simulationState,
                                                                   null,
                                                                   new RegionReferencesDumper.VisibleStateVisitor());
    // A region counts as tracked when UObject.equals finds its value equal to the tracked region's
    // value; all other kept regions go to the important values.
    for (Region trackedRegion : trackedSet) {
      boolean tracked =
        UObject.equals(trackedValue, simulationState.getValue(trackedRegion));
      boolean onlyReferenceToTrackedValue =
        !multipleTrackedValueReferences && tracked;
        // A fake region is dropped only when the set has other regions and the fake region is not
        // the sole holder of the tracked value. Example: in a set of three, a fake region holding
        // an unrelated value is skipped, while a set containing just one fake region keeps it.
        if (FakeRegionsFactory.isFake(trackedRegion) && trackedRegionsCount > 1 &&
            !onlyReferenceToTrackedValue) {
          // skip fake region
          continue;
        }
        Collection<References.Reference> visibleReferences =
          referenceCollector.getReferencesCollection(trackedRegion);
      if (tracked) {
        trackedRegions.addAll(visibleReferences);
      } else {
        importantValues.addAll(visibleReferences);
      }
    }
    // Overwrites the previous element's tracked references, so only the most recent lookup is seen
    // by createImportantValuesInfo.
    _trackedRegions = trackedRegions;
    return importantValues;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected TwoPassesPresentationProvider.ElementInformation createImportantValuesInfo(PresentationInformation presentationInformation,
                                                         IFlowPathElementPointer pathElement,
                                                         Collection<References.Reference> importantValues) {
    return new BoundsCheckingElementInfo(pathElement, presentationInformation, importantValues,
                                                                   _trackedRegions);
  }

  @SuppressWarnings( {"PMD.PrivateInnerClass", "PMD.ClassNamingConventions"})
  public class BoundsCheckingElementInfo extends ImportantValuesProvider.ImportantValuesElementInformation {
    private final Collection<References.Reference> _tracked;

    public BoundsCheckingElementInfo(IFlowPathElementPointer pathElement,
                                     PresentationInformation presentation,
                                     Collection<References.Reference> importantValues,
                                     Collection<References.Reference> tracked) {
      super(pathElement, presentation, importantValues);
      _tracked = tracked;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final LinkedHashMap<String, String> calculateTrackedVars() {
      // Insertion order puts the tracked dump first, under the presentation's key 0, and omits it
      // when the dump is empty. The superclass entries follow, and an entry with the same key
      // replaces the tracked dump.
      LinkedHashMap<String, String> tracked = new LinkedHashMap<String, String>();
      String trackedStr = dumpTrackedValues();
      if (UString.isNonEmpty(trackedStr)) {
        tracked.put(_presentation.getKey(0), trackedStr);
      }
      tracked.putAll(super.calculateTrackedVars());
      return tracked;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final String getTrackedValuesKey() {
      // Label under which the superclass lists the important values, kept apart from the tracked
      // dump's key.
      return "Important values";
    }

    /**
     * Dumps tracked variables in such a form how they will be shown in <code>Tracked Variables</code>
     * view of GUI.
     *
     * @return  dumped variables in form that will be displayed in <code>Tracked Variables</code>
     *          view of GUI, never <code>null</code>.
     */
    protected String dumpTrackedValues() {
      // Dumps the tracked references with the provider's current dumper; the third argument passes
      // true to the dumping utility.
      return USimulationStateDumping.getReferencesCollectionDump(TrackedAndImportantValuesProvider.this._dumper,
                                                                 _tracked, true);
    }
  }
}
