/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.match.eobject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.compare.impl.MatchImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Pairs each left object, containers first, with the closest right object of the same class that
 * is not paired yet. Objects contained in the counterpart of its container are tried first, the
 * whole right model only when none of them is close enough. Every object ends up in one match,
 * alone when it has no counterpart, and the matches are nested like the objects' containers.
 */
public class ProximityEObjectMatcher implements IEObjectMatcher {

    private final DistanceFunction meter;

    public ProximityEObjectMatcher(DistanceFunction meter) {
        this.meter = meter;
    }

    @Override
    public void createMatches(Comparison comparison, Iterator<? extends EObject> leftEObjects,
            Iterator<? extends EObject> rightEObjects, Iterator<? extends EObject> originEObjects, Monitor monitor) {
        // This stub never reads originEObjects, so no origin side is matched, unlike the library's
        // matcher.
        List<EObject> lefts = new ArrayList<>();
        leftEObjects.forEachRemaining(lefts::add);
        List<EObject> rights = new ArrayList<>();
        rightEObjects.forEachRemaining(rights::add);

        Map<EClass, Set<EObject>> unmatchedRights = new LinkedHashMap<>();
        for (EObject right : rights) {
            unmatchedRights.computeIfAbsent(right.eClass(), key -> new LinkedHashSet<>()).add(right);
        }
        Map<EObject, EObject> leftToRight = new IdentityHashMap<>();
        for (EObject left : lefts) {
            if (monitor != null && monitor.isCanceled()) {
                break;
            }
            Set<EObject> candidates = unmatchedRights.get(left.eClass());
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            EObject rightContainer = left.eContainer() != null ? leftToRight.get(left.eContainer()) : null;
            EObject best = null;
            if (rightContainer != null) {
                List<EObject> local = new ArrayList<>();
                for (EObject sibling : rightContainer.eContents()) {
                    if (candidates.contains(sibling)) {
                        local.add(sibling);
                    }
                }
                best = closest(comparison, left, local);
            }
            if (best == null) {
                best = closest(comparison, left, candidates);
            }
            if (best != null) {
                leftToRight.put(left, best);
                candidates.remove(best);
            }
        }

        Map<EObject, Match> matchOf = new IdentityHashMap<>();
        List<Match> matches = new ArrayList<>();
        for (EObject left : lefts) {
            Match match = new MatchImpl();
            match.setLeft(left);
            matchOf.put(left, match);
            EObject right = leftToRight.get(left);
            if (right != null) {
                match.setRight(right);
                matchOf.put(right, match);
            }
            matches.add(match);
        }
        for (Set<EObject> unmatched : unmatchedRights.values()) {
            for (EObject right : unmatched) {
                Match match = new MatchImpl();
                match.setRight(right);
                matchOf.put(right, match);
                matches.add(match);
            }
        }
        for (Match match : matches) {
            EObject object = match.getLeft() != null ? match.getLeft() : match.getRight();
            Match parent = object.eContainer() != null ? matchOf.get(object.eContainer()) : null;
            if (parent != null) {
                parent.getSubmatches().add(match);
            } else {
                comparison.getMatches().add(match);
            }
        }
    }

    private EObject closest(Comparison comparison, EObject left, Iterable<EObject> candidates) {
        EObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (EObject candidate : candidates) {
            double distance = meter.distance(comparison, left, candidate);
            if (distance == 0) {
                return candidate;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * How far apart two objects are; Double.MAX_VALUE for objects too different to be the same.
     */
    public interface DistanceFunction {

        double distance(Comparison comparison, EObject a, EObject b);
    }
}
