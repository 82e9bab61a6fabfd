/*
 * Builds the user-facing message and tracked-variable listing for iteration rule violations, on
 * top of the all-references presentation provider. buildTrackedVariables takes the parent's
 * ordered map and moves to its end the keys of tracked sets whose regions hold no non-temporary
 * references. getErrorMessage then reads the map's first entry: a tracked-collections key selects
 * the rule's second message pattern, and any other key selects the violation's own pattern, filled
 * from the map.
 */
package com.ellelia.xtest.flowanalysis.rules.iterators;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.LocalizedReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReferenceCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.presentation.AllReferencesSimulationPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;
import com.ellelia.xtest.flowanalysis.rules.presentation.RegionReferencesDumper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IterationPresentationProvider extends AllReferencesSimulationPresentationProvider {

  @Override
  public String getErrorMessage( IViolation violation, Map<String, String> trackedVariables ) {

    // Needs a non-empty map and at least two patterns, because the collections message is pattern
    // index 1; otherwise the parent message is used.
    String[] als = violation.getRuleEnforcer().getDescriptor().getErrorMessagePatterns();
    if( trackedVariables.size() != 0 && als.length >= 2 ) {
      Map.Entry<String, String> entry = trackedVariables.entrySet().iterator().next();
      if( IterationRulesConstants.KEY_TRACKED_COLLECTIONS.equals( entry.getKey() ) ) {
        return RuleEnforcer.getErrorMessage( violation, als[1], new Object[]{ entry.getValue() } );
      }

      // Pattern arguments come in a fixed order: the "Tracked variables" value, then the
      // tracked-collections value, each only if present.
      return UFormat.format( violation.getErrorMessagePattern(), getTrackedVariables( trackedVariables ) );
    }

    return super.getErrorMessage( violation, trackedVariables );
  }

  private Object[] getTrackedVariables( Map<String, String> trackedVariables ) {

    List<String> listOfTrackedVariables = new ArrayList<>();
    String sTrackedVar = trackedVariables.get( "Tracked variables" );
    if( sTrackedVar != null ) {
      listOfTrackedVariables.add( sTrackedVar );
    }

    sTrackedVar = trackedVariables.get( IterationRulesConstants.KEY_TRACKED_COLLECTIONS );
    if( sTrackedVar != null ) {
      listOfTrackedVariables.add( sTrackedVar );
    }

    // The array is sized to the whole map, so any slots beyond the values found stay null.
    return listOfTrackedVariables.toArray( new String[trackedVariables.size()] );
  }

  public IterationPresentationProvider( IViolation violation ) {

    super( violation );
  }

  @Override
  protected LinkedHashMap<String, String> buildTrackedVariables( PresentationInformation presentationInformation,
    AbstractSimulationState simulationState ) throws PresentationException {

    LinkedHashMap<String, String> trackedVariables =
      super.buildTrackedVariables( presentationInformation, simulationState );

    for( int position = 0; position < presentationInformation.trackedSets().size(); position++ ) {
      TrackedSet trackedSet = presentationInformation.trackedSets().get( position );
      Collection<Region> trackedRegions = getTrackedRegions( simulationState, trackedSet );

      if( isEmptyOrContainsTemporariesOnly( simulationState, trackedRegions ) ) {
        String sKey = presentationInformation.getKey( position );
        // Removing and re-putting moves the key to the end of the LinkedHashMap's insertion order,
        // so getErrorMessage, which reads the first entry, favours a set with visible references;
        // if the key was absent, it is added with a null value.
        String sValue = trackedVariables.remove( sKey );

        trackedVariables.put( sKey, sValue );
      }
    }

    return trackedVariables;
  }

  /**
   * Returns true when no region in the collection yields a reference other than a
   * TemporaryVariable; an empty collection gives true.
   */
  private boolean isEmptyOrContainsTemporariesOnly( AbstractSimulationState simulationState,
    Collection<Region> trackedRegions ) {

    ReferenceCollector refCollector =
      new ReferenceCollector( simulationState, null, new RegionReferencesDumper.VisibleStateVisitor() {

        @Override
        public void localizedReferenceReached( LocalizedReference reference, Region region ) {

          // Temporaries are dropped before the visible-state visitor records them, so they never
          // count as references.
          if( !( reference.getSimpleLValue() instanceof TemporaryVariable ) ) {
            super.localizedReferenceReached( reference, region );
          }
        }
      } );

    Iterator<Region> reg = trackedRegions.iterator();
    while( reg.hasNext() ) {
      // Stops at the first region that has any collected reference.
      if( refCollector.getReferencesCollection( reg.next() ).size() > 0 ) {
        return false;
      }
    }

    return true;
  }
}
