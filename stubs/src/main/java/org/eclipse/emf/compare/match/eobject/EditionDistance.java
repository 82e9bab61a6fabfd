/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.match.eobject;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;

/**
 * Distance of two objects of the same class: the weighted sum, over the attributes set on either
 * object, of how different their values are (0 for equal values, for strings one minus the share
 * of character pairs they have in common, otherwise 1). Objects of different classes, or whose
 * distance is more than half of the largest possible one, are too far apart.
 */
public class EditionDistance implements ProximityEObjectMatcher.DistanceFunction {

    private static final double THRESHOLD_RATIO = 0.5;

    private final WeightProvider.Descriptor.Registry weightProviderRegistry;

    public EditionDistance(WeightProvider.Descriptor.Registry weightProviderRegistry,
            EqualityHelperExtensionProvider.Descriptor.Registry equalityHelperExtensionProviderRegistry) {
        // This stub ignores the equality helper extension registry.
        this.weightProviderRegistry = weightProviderRegistry;
    }

    @Override
    public double distance(Comparison comparison, EObject a, EObject b) {
        if (a.eClass() != b.eClass()) {
            return Double.MAX_VALUE;
        }
        WeightProvider weights = weightProviderRegistry.getHighestRankingWeightProvider(a.eClass().getEPackage());
        double sum = 0;
        double max = 0;
        // Only attributes count in this stub; the library's edition distance also weighs
        // references and the container.
        for (EAttribute attribute : a.eClass().getEAllAttributes()) {
            Object valueA = a.eIsSet(attribute) ? a.eGet(attribute) : null;
            Object valueB = b.eIsSet(attribute) ? b.eGet(attribute) : null;
            if (valueA == null && valueB == null) {
                continue;
            }
            int weight = weights.getWeight(attribute);
            max += weight;
            sum += weight * dissimilarity(valueA, valueB);
        }
        return sum > max * THRESHOLD_RATIO ? Double.MAX_VALUE : sum;
    }

    private static double dissimilarity(Object a, Object b) {
        if (Objects.equals(a, b)) {
            return 0;
        }
        if (a instanceof String && b instanceof String) {
            return 1 - similarity((String) a, (String) b);
        }
        return 1;
    }

    /**
     * Twice the number of distinct character pairs both strings have, divided by the number of
     * pairs of each: "night" and "nacht" share only "ht", which gives 0.25.
     */
    private static double similarity(String a, String b) {
        Set<String> pairsA = pairs(a);
        Set<String> pairsB = pairs(b);
        int total = pairsA.size() + pairsB.size();
        if (total == 0) {
            return 0;
        }
        pairsA.retainAll(pairsB);
        return 2.0 * pairsA.size() / total;
    }

    private static Set<String> pairs(String s) {
        Set<String> ret = new HashSet<>();
        for (int i = 0; i < s.length() - 1; i++) {
            ret.add(s.substring(i, i + 2));
        }
        return ret;
    }
}
