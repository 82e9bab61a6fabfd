/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.scope;

import java.util.Set;

import org.eclipse.emf.common.notify.Notifier;

/**
 * What is compared: the left, right and (for three-way comparisons) origin models.
 */
public interface IComparisonScope {

    Notifier getLeft();

    Notifier getRight();

    Notifier getOrigin();

    /**
     * The namespace URIs of the packages of the objects in scope.
     */
    Set<String> getNsURIs();
}
