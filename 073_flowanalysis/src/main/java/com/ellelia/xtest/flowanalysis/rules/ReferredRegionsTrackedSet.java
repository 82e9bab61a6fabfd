package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.rules.security.AbstractPropagation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;

import java.util.Collection;
import java.util.Set;

/**
 * The set which in addition to regions it contains also tracks regions which are
 * referred by the regions belonging to this set. It means that a region is considered
 * to be part of the set if it contains at least one tracked region in any of its
 * referenced sub-regions. The constructor of this set has additional Propagation
 * argument which is used to propagate forward to the result set all regions which
 * refer to a given region.
 */
public class ReferredRegionsTrackedSet extends AbstractSubRegionsTrackedSet{

    private final AbstractPropagation _propagation;

    public ReferredRegionsTrackedSet(final Set<Region> initialContent, final AbstractPropagation propagation, final RuleState state){
        super(initialContent, state);
        this._propagation = propagation;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public boolean contains(final Region region){
        _PROFILER.start();
        try{
            if(region == null){
                return false;
            }
            
            final Collection<Region> container = getContainer();
    
            if(container.contains(region)){
                return true;
            }
           
            // A one-element array lets the anonymous class set the result, since a captured local
            // must be effectively final.
            final boolean[] result = new boolean[]{false};
    
            final AbstractReachabilityChecker transitionsFinder = new TransitionsFinder(this.getState().getSimulationState(), container){
                @Override
                protected void transitionFound(final Region source, final Region target){
                    // Transitions into targets that can have neither a reference target nor
                    // sub-regions are skipped.
                    if(hasReferenceTargetOrSubRegions(target)){
                        result[0] |= _propagation.propagateForwardSimple(target, source, ReferredRegionsTrackedSet.this.getState(), ReferredRegionsTrackedSet.this);
                    }
                }
            };
            transitionsFinder.checkReachable(region);
    
            return result[0];
        }finally{
            _PROFILER.stop();
        }
    }

    @Override
    public boolean remove(final Region region){
        // Returns true only when the region was removed and can refer to other regions; removing a
        // plain primitive region returns false even though it did leave the set.
        if(super.remove(region)){
            if(this.hasReferenceTargetOrSubRegions(region)){
                regionRemoved(region);
                return true;
            }
        }
        return false;
    }

    /**
     * Only scalar regions of primitive type rule out sub-regions; every other region is assumed to
     * have them.
     */
    public static boolean areSubregionsPossible(final Region region) {
        if (region instanceof ScalarRegion){
            ScalarRegion scalarRegion = (ScalarRegion) region;
            return !scalarRegion.getType().isPrimitive();
        }
        return true;
    }

    @Override
    protected boolean hasReferenceTargetOrSubRegions(final Region region){
        return USimulationStateReading.getReferenceTarget(getSimulationState(), region) != null
               || areSubregionsPossible(region);
    }

    /**
     * Called as a result of removing a region. Propagates from the removed region to
     * the region it refers to and, when it is the only referrer of a compound target,
     * to the sub-regions of that target.
     */
    protected void regionRemoved(final Region region){
        final RuleState ruleState = getState();
        final AbstractSimulationState simulationState = ruleState.getSimulationState();

        if(region instanceof ScalarRegion){
            final Value value = simulationState.getValue(region);

            if(value != null){
                
                final Collection<Region> referrers = simulationState.getReferringRegions(value);
                // Propagates only when no region still in the set refers to the same value, so a
                // target that is still referenced stays tracked.
                if(UCollection.disjoint(referrers, getContainer())){
                    final Region target = simulationState.getReferenceTarget(value);
                    if(target != null){
                        this._propagation.propagateForwardSimple(region, target, ruleState, this);
                    }
                    if(target instanceof CompoundRegion){
                        // Reaches into sub-regions only when the removed region was the single
                        // referrer of the compound target.
                        if(referrers.size() == 1){
                            propagateToSubRegions(target, region);
                        }
                    }
                }
            }
        }
    }

    private void propagateToSubRegions(final Region target, final Region region){
        final Collection<Region> subRegions = ((CompoundRegion)target).getSubRegions();
        final RuleState ruleState = getState();
        final AbstractSimulationState simulationState = ruleState.getSimulationState();
        for(final Region subRegion : subRegions){
            final Value value = simulationState.getValue(subRegion);
            // For a sub-region with a value, propagation goes to every region referring to that
            // value; a sub-region without a value gets the propagation itself.
            if(value != null){
                for(Region ref : simulationState.getReferringRegions(value)){
                    this._propagation.propagateForwardSimple(region, ref, ruleState, this);
                }
            }else{
                this._propagation.propagateForwardSimple(region, subRegion, ruleState, this);
            }
        }
    }

    private final static PerformanceMeter _PROFILER = UProfiler.getMeter("ReferredRegionsTrackedSetContainer.contains");
}
