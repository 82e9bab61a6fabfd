/*
 * Finds a tracked source region among the values one traverser visits in a fact, and collects
 * every region referring to the values another traverser visits. Each source and target pair is
 * then passed to a visitor. By default the visitor copies tracking forward in the default tracked
 * set. The LHS region serves as a fallback source when it is itself tracked.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IValueTraverser;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.ArrayList;
import java.util.Collection;

/**
 * After visiting collects regions referenced by the value visited.
 *
 */
public class TrackedRegionsCollector {

    private final AbstractSimulationState _simulationState;
    private final TrackedSet _trackedSet;
    /**
     * Both the source and the collected targets persist across handleTransition calls on the same
     * instance. A later call therefore starts from what earlier calls left.
     */
    private Region _sourceRegion = null;
    private final Collection<Region> _regionsToTrack = new ArrayList<Region>();
    private final Region _lhsRegion;
    
    public TrackedRegionsCollector( SimulationBasedRuleEnforcer.RuleState state,
                                    Region lhsRegion ) {
        _simulationState = state.getSimulationState();
        // The tracked set is fixed at construction; later changes to the state's default tracked
        // set are not picked up.
        _trackedSet = state.getDefaultTrackedSet();
        _lhsRegion = lhsRegion;
    }

    
    public void handleTransition( IValueTraverser sourceTraverser,
                                  IValueTraverser targetTraverser,
                                  IFact fact ) {
        handleTransition( sourceTraverser,
                          targetTraverser,
                          fact,
                          new TrackedSet.ITransitionVisitor() {
                              public void visit( Region sourceRegion,
                                                 Region targetRegion ) {
                                  _trackedSet.copyForward( sourceRegion, targetRegion );
                              }
                          });
    }

    /**
     * Finds a tracked region referred to by the values of the 'source' traverser and passes it,
     * paired with every region referred to by the values of the 'target' traverser, to the visitor.
     *
     * If no such region was found but the region on LHS is tracked, the LHS region is used
     * as the source.
     */
    public final void handleTransition( IValueTraverser sourceTraverser,
                                        IValueTraverser targetTraverser,
                                        IFact fact,
                                        TrackedSet.ITransitionVisitor visitor ) {
        sourceTraverser.traverse( fact, _SOURCE_VISITOR );
        
        // The LHS region is used only when the source traversal found no tracked region.
        if ( _sourceRegion == null && _trackedSet.contains( _lhsRegion ) ) {
            _sourceRegion = _lhsRegion;
        }
        
        if ( _sourceRegion != null ) {
            targetTraverser.traverse( fact, _TARGET_VISITOR );
            // The target list is an ArrayList, so a region that refers to several visited values
            // appears more than once. The visitor is then called once per occurrence.
            for ( Region target: _regionsToTrack ) {
                visitor.visit( _sourceRegion, target );
            }
        }
    }

    
    public final static class FactLhsTraverser implements IValueTraverser {
        public void traverse( IFact fact, IValueVisitor visitor ) {
            // The cast fails with ClassCastException for facts that are not AbstractDependency;
            // only the left-hand side value is visited.
            visitor.visit( ((AbstractDependency)fact).getLeftHandSide() );
        }
    }


    public final static IValueTraverser ALL_VALUES_TRAVERSER = new IValueTraverser() {
        public void traverse( IFact fact, final IValueVisitor visitor ) {
            // Only the fact's unknown values reach the visitor, through this adapter.
            IUnknownValueVisitor adapter = new IUnknownValueVisitor() {
                public void visitUnknownValue( UnknownValue value ) {
                    visitor.visit( value );
                }
            };
            fact.visitValues( adapter );
        }
    };

    private final IValueVisitor _SOURCE_VISITOR = new IValueVisitor() {
        public void visit( Value value ) {
            Collection<Region> regions = _simulationState.getReferringRegions( value );
            for( Region region : regions ) {
                if( _trackedSet.contains( region ) &&
                    (_sourceRegion == null || FakeRegionsFactory.isFake( _sourceRegion )) ) {
                    _sourceRegion = region;
                }
            }
        }
    };
    private final IValueVisitor _TARGET_VISITOR = new IValueVisitor() {
        public void visit( Value value ) {
            _regionsToTrack.addAll( _simulationState.getReferringRegions( value ) );
        }
    };
}
