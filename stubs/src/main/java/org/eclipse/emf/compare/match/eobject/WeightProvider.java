/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.match.eobject;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * How much a difference in a feature counts when the distance of two objects is measured.
 */
public interface WeightProvider {

    int getWeight(EStructuralFeature feature);

    interface Descriptor {

        interface Registry {

            WeightProvider getHighestRankingWeightProvider(EPackage ePackage);
        }
    }
}
