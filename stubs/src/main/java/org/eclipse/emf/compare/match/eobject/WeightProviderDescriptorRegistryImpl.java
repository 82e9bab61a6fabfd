/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.match.eobject;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Gives every package the default weights: derived, transient and volatile features count for
 * nothing, every other feature counts once.
 */
public class WeightProviderDescriptorRegistryImpl implements WeightProvider.Descriptor.Registry {

    private static final WeightProvider DEFAULT = (EStructuralFeature feature) ->
        feature.isDerived() || feature.isTransient() || feature.isVolatile() ? 0 : 1;

    public static WeightProvider.Descriptor.Registry createStandaloneInstance() {
        return new WeightProviderDescriptorRegistryImpl();
    }

    @Override
    public WeightProvider getHighestRankingWeightProvider(EPackage ePackage) {
        return DEFAULT;
    }
}
