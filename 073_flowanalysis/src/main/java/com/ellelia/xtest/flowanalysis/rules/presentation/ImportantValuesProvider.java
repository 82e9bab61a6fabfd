package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReferenceCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds the information of the elements of a backward simulated violation path: for each element
 * the values that determine the violation (the important values, found from the tracked regions of
 * the element) are shown as its tracked variables.
 */
public class ImportantValuesProvider extends TwoPassesPresentationProvider.ElementInformationBuilder {

  protected final BackwardSimulationBasedRuleEnforcer _ruleEnforcer;
  protected final ImportantValuesDumper _importantValuesDumper;

  /**
   * Uses the base dumper, which keeps references reached through arithmetic operations.
   */
  public ImportantValuesProvider( IViolation violation, BackwardSimulationBasedRuleEnforcer ruleEnforcer ) {
    this( violation, ruleEnforcer, new ImportantValuesDumper() );
  }

  public ImportantValuesProvider( IViolation violation, BackwardSimulationBasedRuleEnforcer ruleEnforcer,
                                  ImportantValuesDumper importantValuesDumper ) {
    // Important values are read while the path is simulated backwards.
    super( violation, BackwardSimulationDirection.INSTANCE );
    _ruleEnforcer = ruleEnforcer;
    _importantValuesDumper = importantValuesDumper;
  }

  /**
   * Returns the simulation state of the violation path at the element being presented.
   */
  protected final PathSimulationState getCurrentSimulationState() {
    return _violation.getPath().getFlowPath().getSimulationState();
  }

  @Override
  public TwoPassesPresentationProvider.ElementInformation createElementInformation(
      PresentationInformation presentationInformation, IFlowPathElementPointer pathElement ) {
    // A LinkedHashSet keeps the order of the tracked sets and drops a region held by two sets, so
    // its references are collected only once.
    Set<Region> trackedRegions = new LinkedHashSet<Region>();
    for( TrackedSet trackedSet : presentationInformation.trackedSets() ) {
      trackedRegions.addAll( trackedSet.getContainer() );
    }
    return createImportantValuesInfo( presentationInformation, pathElement, lookUpImportantValues( trackedRegions ) );
  }

  /**
   * Returns the visible references of the tracked regions in the current simulation state.
   */
  protected Collection<References.Reference> lookUpImportantValues( Set<Region> trackedSet ) {
    Collection<References.Reference> importantValues = new ArrayList<References.Reference>();
    // Only references of the visible state are collected.
    ReferenceCollector collector = new ReferenceCollector( getCurrentSimulationState(), null,
                                                           new RegionReferencesDumper.VisibleStateVisitor() );
    // References of all tracked regions go into one list; duplicates reached from different
    // regions are kept.
    for( Region region : trackedSet ) {
      importantValues.addAll( collector.getReferencesCollection( region ) );
    }
    return importantValues;
  }

  /**
   * Overridable so subclasses can present important values with their own element information.
   */
  protected TwoPassesPresentationProvider.ElementInformation createImportantValuesInfo(
      PresentationInformation presentationInformation, IFlowPathElementPointer pathElement,
      Collection<References.Reference> importantValues ) {
    return new ImportantValuesElementInformation( pathElement, presentationInformation, importantValues );
  }

  /**
   * Presentation of one element: its point description, its annotations and the dump of its
   * important values.
   */
  public class ImportantValuesElementInformation extends TwoPassesPresentationProvider.ElementInformation {

    protected final IFlowPathElementPointer _pathElement;
    protected final Collection<References.Reference> _importantValues;

    public ImportantValuesElementInformation( IFlowPathElementPointer pathElement,
                                              PresentationInformation presentation,
                                              Collection<References.Reference> importantValues ) {
      super( presentation );
      _pathElement = pathElement;
      _importantValues = importantValues;
    }

    @Override
    public ElementPresentation calculatePresentation( TwoPassesPresentationProvider.ElementInformation previousInformation,
                                                      TwoPassesPresentationProvider.ElementInformation nextInformation ) {
      ElementPresentation presentation = new ElementPresentation( _presentation.getPointDescription(),
                                                                  calculateTrackedVars() );
      // Annotations are appended after the presentation has been built from the point description
      // and tracked variables.
      presentation.appendComments( _presentation.getAnnotations() );
      return presentation;
    }

    protected LinkedHashMap<String, String> calculateTrackedVars() {
      LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
      // The dumper may return null or an empty string when there is nothing to show.
      String sDump = _importantValuesDumper.dump( _dumper, _importantValues );
      // Elements without important values get no tracked-variables entry at all, rather than an
      // empty one.
      if( UString.isNonEmpty( sDump ) ) {
        result.put( getTrackedValuesKey(), sDump );
      }
      return result;
    }

    /**
     * The key under which the important values are shown: the key of the first tracked set.
     */
    protected String getTrackedValuesKey() {
      // With no tracked sets there is no key to borrow, so a fixed label is used.
      return _presentation.trackedSets().isEmpty() ? "Tracked values" : _presentation.getKey( 0 ); //$NON-NLS-1$
    }
  }
}
