/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The result of matching two models: a tree of matches that mirrors the containment of the
 * matched objects.
 */
public interface Comparison extends EObject {

    /**
     * The top-level matches; the others are their submatches.
     */
    EList<Match> getMatches();

    /**
     * The match that holds the object on any side, or null.
     */
    Match getMatch(EObject element);
}
