/*
 * Builds per-element presentation data for a violation path whose tracked sets record transitions
 * between regions, so each path element can show which variables hold the tracked value. When an
 * element's information is created, the tracked regions are cut into a slice of the path's
 * simulation state. The tracked sets are then rebuilt on slice regions, and the element is typed
 * as cause, violation point or ordinary element from its point description and the simulation
 * direction. In the second pass an element's text is computed from a neighbour's final tracked
 * regions. Transitions are walked backward from those regions to left-hand-side regions, which are
 * mapped into the slice and dumped. The regions used are stored for the element processed after
 * it, which reads them as its next neighbour.
 */
package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReferenceCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping.SimulationStateSliceDumper;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.slice.SimulationStateSlice;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.slice.SimulationStateSliceBuilder;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.slice.SimulationStateSliceBuilder.RegionsMap;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LValueDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The inner element classes are non-static, so they read this builder's simulation direction,
 * reference dumper and reference collector factory.
 */
public class TransitionsTrackingSimulationPresentationProvider extends TwoPassesPresentationProvider.ElementInformationBuilder {

   public TransitionsTrackingSimulationPresentationProvider( IViolation violation, SimulationDirection simulationDirection ) {
      super( violation, simulationDirection );
   }

   @Override
   public TwoPassesPresentationProvider.ElementInformation createElementInformation( PresentationInformation presentationInformation,
      IFlowPathElementPointer pathElement ) {
      // Each element gets its own slice and rebuilt tracked sets, and extracting them also empties
      // the transition collections of the incoming tracked sets.
      PriorInformation priorPathInformation = extractPriorPathInformation( presentationInformation );
      TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation information;
      String sPointDescription = presentationInformation.getPointDescription();
      // In forward simulation "C" marks the cause and "P" the violation point; backward simulation
      // swaps the two roles, so "C" gets point handling and "P" cause handling. Any other
      // description is an ordinary path element.
      if( "C".equals( sPointDescription ) ) {
         if( _simulationDirection == ForwardSimulationDirection.INSTANCE ) {
            information = new ViolationCauseInformation( priorPathInformation, presentationInformation );
         }
         else {
            information = new ViolationPointInformation( priorPathInformation, presentationInformation );
         }
      }
      else if( "P".equals( sPointDescription ) ) {
         if( _simulationDirection == ForwardSimulationDirection.INSTANCE ) {
            information = new ViolationPointInformation( priorPathInformation, presentationInformation );
         }
         else {
            information = new ViolationCauseInformation( priorPathInformation, presentationInformation );
         }
      }
      else {
         information = new ViolationElementInformation( priorPathInformation, presentationInformation );
      }
      return information;
   }

   @Override
   public IFlowPathElementPointer getFirstContraryElement( FinishedFlowPath path ) {
      if( _simulationDirection == ForwardSimulationDirection.INSTANCE ) {
         return super.getFirstContraryElement( path );
      }
      else {
         // Backward simulation starts the second pass at the violation's beginning instead of the
         // last added element.
         IFlowPathElementPointer beginning = _violation.getBeginning();
         // A MethodExit beginning is stepped over to the element before it; if there is none, the
         // beginning itself is used.
         if( beginning.getPathElement() instanceof MethodExit ) {
            beginning = beginning.getPrevious();
            return beginning == null ? _violation.getBeginning() : beginning;
         }
         return beginning;
      }
   }

   /**
    * Overridable factory for the collector that resolves references in a slice; the slice is
    * passed in as the simulation state.
    */
   protected ReferenceCollector createRefCollector( AbstractSimulationState simulationState ) {
      return new ReferenceCollector( simulationState );
   }

   private PriorInformation extractPriorPathInformation( PresentationInformation presentationInformation ) {
      // The tracked regions of every set together seed the slice, so one slice and one regions map
      // serve all sets of this element.
      Collection<Region> sourceTrackedRegions = getAllTrackedRegions( presentationInformation.trackedSets() );
      SimulationStateSliceBuilder sliceBuilder = new SimulationStateSliceBuilder( sourceTrackedRegions.iterator(),
         _violation.getPath().getFlowPath().getSimulationState() );
      SimulationStateSlice slice = sliceBuilder.build();
      RegionsMap regionsMap = sliceBuilder.getRegionsMap();
      List<TrackedSet> trackedSets = new ArrayList<TrackedSet>();
      for( int i = 0; i < presentationInformation.trackedSets().size(); i++ ) {
         TrackedSet sourceTrackedSet = presentationInformation.trackedSets().get( i );
         Collection<Transition> sourceTransitions = UTrackedSetPresentation.getTransitions( sourceTrackedSet );
         if( sourceTransitions != null ) {
            // The transitions are copied for the new set and the source collection is cleared, so
            // the source set's listener holds no transitions afterward and the copy owns them.
            Collection<Transition> sliceTransitions = new ArrayList<Transition>( sourceTransitions );
            sourceTransitions.clear();
            Region sourceCauseRegion = presentationInformation.trackedSets().get( i ).getCauseRegion();
            // The cause region is translated into the slice; it stays null when the source cause
            // is null.
            Region sliceCauseRegion = sourceCauseRegion == null ? null : regionsMap.getSliceRegion( sourceCauseRegion );
            // For a "P" element a cause region with no slice counterpart keeps its source region
            // instead of becoming null.
            if( "P".equals( presentationInformation.getPointDescription() ) ) {
               if( sourceCauseRegion != null && sliceCauseRegion == null ) {
                  sliceCauseRegion = sourceCauseRegion;
               }
            }
            // The new set tracks the slice counterparts of the source container and carries the
            // key of source index i.
            trackedSets.add( UTrackedSetPresentation.createPresentationTrackedSet( regionsMap.getSliceRegions( sourceTrackedSet.getContainer() ),
               sliceTransitions, presentationInformation.getKey( i ) ) );
            // The cause region goes on the set just added, because sets with null transitions are
            // skipped and the list index need not match i.
            trackedSets.get( trackedSets.size() - 1 ).setCauseRegion( sliceCauseRegion );
         }
      }
      return new PriorInformation( slice, regionsMap, trackedSets );
   }

   /**
    * A single set's container is returned as is, with no copy. Several sets are merged into a
    * HashSet, so a region tracked by more than one set appears once and iteration order is not
    * kept.
    */
   private static Collection<Region> getAllTrackedRegions( ArrayList<TrackedSet> trackedSets ) {
      if( trackedSets.size() == 1 ) {
         return trackedSets.get( 0 ).getContainer();
      }
      Collection<Region> result = new HashSet<Region>();
      for( int i = 0; i < trackedSets.size(); i++ ) {
         result.addAll( trackedSets.get( i ).getContainer() );
      }
      return result;
   }

   /**
    * Maps right-hand-side regions to the regions they were derived from by walking transitions
    * backward, from target to source. Each final region gets a fresh copy of the transitions
    * because the walk removes the ones it follows; the LinkedHashSet keeps first-found order and
    * drops duplicates.
    */
   private static Collection<Region> getLeftHandSideTrackedSet( Collection<Transition> originalTransitions,
      Collection<Region> finalTrackedRegions ) {
      Collection<Region> regions = new LinkedHashSet<Region>();
      for( Region region : finalTrackedRegions ) {
         regions.addAll( initialTraverseTransitions( new LinkedHashSet<Transition>( originalTransitions ), region ) );
      }
      return regions;
   }

   /**
    * Starts the backward walk at one final region, following each transition that targets it and
    * whose source is not the current lhs region. Example: with B->{C} and A->{B} and final region
    * C, the walk follows B->{C}, then A->{B}, and returns {A}. When no transition targets C, it
    * returns {C}.
    */
   private static Collection<Region> initialTraverseTransitions( Collection<Transition> transitions,
                                                                 Region finalTrackedRegion ) {
      Region lhsRegion = finalTrackedRegion;
      Collection<Region> finalLhsRegions = new LinkedHashSet<Region>();
      for( Iterator<Transition> iter = transitions.iterator(); iter.hasNext(); ) {
         Transition transition = iter.next();
         if( !transition.targets().contains( finalTrackedRegion ) ) {
            continue;
         }
         Region source = transition.source();
         if( source.equals( lhsRegion ) ) {
            continue;
         }
         // The followed transition is removed before recursing, so the recursive copy cannot
         // follow it again.
         iter.remove();
         lhsRegion = traverseTransitions( new LinkedHashSet<Transition>( transitions ), lhsRegion, source, finalLhsRegions );
      }
      if( finalLhsRegions.isEmpty() ) {
         finalLhsRegions.add( lhsRegion );
      }
      return finalLhsRegions;
   }

   /**
    * Recursive step, where finalTrackedRegion is the region the walk came from and lhsRegion the
    * one just reached. Transitions targeting lhsRegion are followed further back. A transition
    * whose source is the region just left closes a two-region cycle, so lhsRegion is recorded as
    * an end instead of recursing. The region the walk ends on is always added to finalLhsRegions
    * and returned, and the caller continues from it.
    */
   private static Region traverseTransitions( Collection<Transition> transitions,
      Region finalTrackedRegion,
      Region lhsRegion,
      Collection<Region> finalLhsRegions ) {
      for( Iterator<Transition> iter = transitions.iterator(); iter.hasNext(); ) {
         Transition transition = iter.next();
         if( !transition.targets().contains( lhsRegion ) ) {
            continue;
         }
         Region source = transition.source();
         // A self-transition leads to no new region, so it is skipped.
         if( source.equals( lhsRegion ) ) {
            continue;
         }
         if( source.equals( finalTrackedRegion ) ) {
            finalLhsRegions.add( lhsRegion );
            continue;
         }
         iter.remove();
         lhsRegion = traverseTransitions( new ArrayList<Transition>( transitions ), lhsRegion, source, finalLhsRegions );
      }
      finalLhsRegions.add( lhsRegion );
      return lhsRegion;
   }

   /**
    * Slice, region mapping and rebuilt tracked sets of one path element, read by that element and
    * by its neighbours during the second pass.
    */
   private final static class PriorInformation {

      final List<TrackedSet> _trackedSets;
      final SimulationStateSlice _slice;
      final RegionsMap _regionsMap;

      PriorInformation( SimulationStateSlice slice, RegionsMap regionsMapping, List<TrackedSet> trackedSets ) {
         _slice = slice;
         _regionsMap = regionsMapping;
         _trackedSets = trackedSets;
      }

      @Override
      public String toString() {
         // Renders the slice as text through the regions map.
         SimulationStateSliceDumper dumper = new SimulationStateSliceDumper( new LValueDumper( true ) );
         return dumper.getDump( _slice, _regionsMap, new ArrayList<>() );
      }
   }

   private abstract class TransitionsElementInformation extends TwoPassesPresentationProvider.ElementInformation {

      protected final PriorInformation _priorInformation;
      /**
       * One entry per tracked set, filled while this element's presentation is computed and read
       * by the element processed after it as next._aFinalTrackedRegions. An entry stays null when
       * the computation returns before recording regions.
       */
      protected Collection<Region>[] _aFinalTrackedRegions = null;

      TransitionsElementInformation( PriorInformation priorInformation,
         PresentationInformation presentation ) {
         super( presentation );
         _priorInformation = priorInformation;
      }

      /**
       * The array is reallocated on each call. Texts are keyed by the presentation key of each set
       * index and kept in insertion order, and the annotations are appended as comments.
       */
      @Override
      public final ElementPresentation calculatePresentation( TwoPassesPresentationProvider.ElementInformation previousInformation,
                                                             TwoPassesPresentationProvider.ElementInformation nextInformation ) {
         final int trackedSetsCount = _priorInformation._trackedSets.size();
         _aFinalTrackedRegions = new Collection[ trackedSetsCount ];
         LinkedHashMap<String, String> trackedVariables = new LinkedHashMap<String, String>();
         for( int trackedSetNumber = 0; trackedSetNumber < trackedSetsCount; trackedSetNumber++ ) {
            String sTrackedVariables = calculatePresentation( trackedSetNumber,
               (TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation)previousInformation,
               (TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation)nextInformation );
            trackedVariables.put( _presentation.getKey( trackedSetNumber ), sTrackedVariables );
         }
         ElementPresentation presentation = new ElementPresentation( _presentation.getPointDescription(), trackedVariables );
         presentation.appendComments( _presentation.getAnnotations() );
         return presentation;
      }

      protected abstract String calculatePresentation( int trackedSetNumber,
         TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation previous,
         TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation next );

      /**
       * The full transitions are tried first, and only empty text triggers a retry with two-region
       * cycles removed. Null transitions give a warning and empty text without recording final
       * regions.
       */
      protected final String calculateTrackedVariables( int trackedSetNumber,
         TrackedSet trackedSet,
         Collection<Region> rhsRegions,
         TransitionsTrackingSimulationPresentationProvider.PriorInformation priorInformation ) {

         Collection<Transition> transitions = UTrackedSetPresentation.getTransitions( trackedSet );
         if( transitions == null ) {
            Logger.INSTANCE.warn( "Cannot calculate tracked variable." );
            return "";
         }

         String result = calculatePresentation( trackedSetNumber, trackedSet, rhsRegions, priorInformation, transitions );
         if( UString.isEmpty( result ) ) {
            result = calculatePresentation( trackedSetNumber,
                                            trackedSet,
                                            rhsRegions,
                                            priorInformation,
                                            removeCircularTransitions( transitions ) );
         }
         return result;
      }

      /**
       * Drops one transition of each pair whose sources differ and where each targets the other's
       * source. Example: with A->{B} listed before B->{A}, the first check removes B->{A}; when
       * B->{A} is checked later it is no longer in the result, so A->{B} stays.
       */
      private Collection<Transition> removeCircularTransitions( Collection<Transition> transitions ) {
         Collection<Transition> result = new ArrayList<Transition>( transitions );
         for( Transition transition : transitions ) {
            for( Transition transition2 : transitions ) {
               if( transition == transition2 || transition.source().equals( transition2.source() ) ) {
                  continue;
               }
               if( transition.targets().contains( transition2.source() ) &&
                   transition2.targets().contains( transition.source() ) ) {
                  if( result.contains( transition ) ) {
                     result.remove( transition2 );
                  }
               }
            }
         }
         return result;
      }

      /**
       * Walks rhsRegions back to left-hand-side regions and returns the first non-empty dump of
       * their final regions. If none dumps, it falls back to rhs regions whose slice region is in
       * the tracked set's container.
       */
      private String calculatePresentation( int trackedSetNumber,
                                            TrackedSet trackedSet,
                                            Collection<Region> rhsRegions,
                                            TransitionsTrackingSimulationPresentationProvider.PriorInformation priorInformation,
                                            Collection<Transition> transitions ) {
         // A null rhsRegions, as from a neighbour that recorded nothing, gives empty text and
         // leaves this set's final regions unset.
         if( rhsRegions == null ) {
            return "";
         }

         Collection<Region> allTrackedRegions = getLeftHandSideTrackedSet( transitions, rhsRegions );
         Collection<Region> trackedRegions = allTrackedRegions;
         String trackedVariables = "";
         try {
            ReferenceCollector refCollector = createRefCollector( priorInformation._slice );
            RegionReferencesDumper dumper = new RegionReferencesDumper( refCollector, _dumper );
            for( Region region : allTrackedRegions ) {
               // Each left-hand region is tried alone, in walk order, so the first one that dumps
               // to text wins.
               trackedRegions = Collections.singleton( region );
               Collection<Region> finalRegions = getFinalRegions( priorInformation, trackedRegions, trackedSet );
               if( !finalRegions.isEmpty() ) {
                  trackedVariables = dumper.dumpRegions( finalRegions );
                  if( trackedVariables.length() > 0 ) {
                     return trackedVariables;
                  }
               }
            }
            // fall back to the right hand side regions tracked directly in the slice
            for( Region region : rhsRegions ) {
               Region sliceRegion = priorInformation._regionsMap.getSliceRegion( region );
               if( trackedSet.getContainer().contains( sliceRegion ) ) {
                  trackedVariables = dumper.dumpRegions( Collections.singleton( sliceRegion ) );
                  if( trackedVariables.length() > 0 ) {
                     trackedRegions = Collections.singleton( region );
                     return trackedVariables;
                  }
               }
            }
         }
         finally {
            // This runs on every exit. It adds the last singleton tried to the lhs regions and
            // records the result as this set's final regions. When no region was tried,
            // trackedRegions is still the whole collection and adding it changes nothing.
            allTrackedRegions.addAll( trackedRegions );
            _aFinalTrackedRegions[ trackedSetNumber ] = allTrackedRegions;
         }
         return trackedVariables != null ? trackedVariables : "";
      }

      /**
       * Maps the tracked regions into the slice; the violation point overrides this to dump its
       * cause region.
       */
      protected Collection<Region> getFinalRegions( TransitionsTrackingSimulationPresentationProvider.PriorInformation priorInformation,
                                                    Collection<Region> trackedRegions, TrackedSet trackedSet ) {
         return priorInformation._regionsMap.getSliceRegions( trackedRegions );
      }

   }

   /**
    * Presents the cause element from the final regions recorded by its next neighbour, and shows
    * nothing when there is no next neighbour.
    */
   private final class ViolationCauseInformation extends TransitionsElementInformation {

      ViolationCauseInformation( TransitionsTrackingSimulationPresentationProvider.PriorInformation priorInformation,
                                 PresentationInformation presentation ) {
         super( priorInformation, presentation );
      }

      @Override
      protected String calculatePresentation( int trackedSetNumber,
                                              TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation previous,
                                              TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation next ) {
         if( next == null ) {
            return "";
         }
         TrackedSet trackedSet = _priorInformation._trackedSets.get( trackedSetNumber );
         // In backward simulation the tracked set comes from the next neighbour, while the slice
         // used stays this element's own.
         if( _simulationDirection == BackwardSimulationDirection.INSTANCE ) {
            trackedSet = next._priorInformation._trackedSets.get( trackedSetNumber );
         }
         return calculateTrackedVariables( trackedSetNumber, trackedSet, next._aFinalTrackedRegions[ trackedSetNumber ],
            _priorInformation );
      }

   }

   /**
    * Presents the violation point, starting the walk from its own cause region.
    */
   private final class ViolationPointInformation extends TransitionsElementInformation {

      ViolationPointInformation( TransitionsTrackingSimulationPresentationProvider.PriorInformation priorInformation,
                                 PresentationInformation presentation ) {
         super( priorInformation, presentation );
      }

      @Override
      protected String calculatePresentation( int trackedSetNumber,
                                              TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation previous,
                                              TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation next ) {
         TrackedSet trackedSet = _priorInformation._trackedSets.get( trackedSetNumber );
         Region causeRegion = trackedSet.getCauseRegion();
         // The slice cause region is mapped back to its source region, which seeds the backward
         // walk.
         Region sourceCauseRegion = _priorInformation._regionsMap.getSourceRegion( causeRegion );
         // With no source region, the cause region alone is recorded as this set's final regions
         // for the element processed next, and nothing is shown here.
         if( sourceCauseRegion == null ) {
            _aFinalTrackedRegions[ trackedSetNumber ] = Collections.singleton( causeRegion );
            return "";
         }
         return calculateTrackedVariables(
            trackedSetNumber,
            trackedSet,
            Collections.singleton( sourceCauseRegion ),
            _priorInformation );
      }

      /**
       * Whichever lhs region is tried, the cause region is the one dumped.
       */
      @Override
      protected Collection<Region> getFinalRegions( TransitionsTrackingSimulationPresentationProvider.PriorInformation previousPriorInformation,
                                                    Collection<Region> trackedRegions, TrackedSet trackedSet ) {
         return Collections.singleton( trackedSet.getCauseRegion() );
      }

   }

   /**
    * Ordinary path element; it needs both neighbours and shows nothing when either is missing.
    */
   private final class ViolationElementInformation extends TransitionsElementInformation {

      ViolationElementInformation( TransitionsTrackingSimulationPresentationProvider.PriorInformation priorInformation,
                                   PresentationInformation presentation ) {
         super( priorInformation, presentation );
      }

      @Override
      protected String calculatePresentation( int trackedSetNumber,
                                              TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation previous,
                                              TransitionsTrackingSimulationPresentationProvider.TransitionsElementInformation next ) {
         if( previous == null || next == null ) {
            return "";
         }
         TrackedSet trackedSet = _priorInformation._trackedSets.get( trackedSetNumber );
         TransitionsTrackingSimulationPresentationProvider.PriorInformation priorInformation = previous._priorInformation;
         // Forward simulation pairs this element's tracked set with the previous neighbour's
         // slice, and backward simulation pairs the next neighbour's tracked set with this
         // element's slice. The right-hand regions come from next in both cases.
         if( _simulationDirection == BackwardSimulationDirection.INSTANCE ) {
            trackedSet = next._priorInformation._trackedSets.get( trackedSetNumber );
            priorInformation = _priorInformation;
         }
         return calculateTrackedVariables( trackedSetNumber, trackedSet, next._aFinalTrackedRegions[ trackedSetNumber ],
            priorInformation );
      }

   }

}
