/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Objects of the compared models considered to be the same object; a side with no counterpart is
 * null.
 */
public interface Match extends EObject {

    EObject getLeft();

    void setLeft(EObject value);

    EObject getRight();

    void setRight(EObject value);

    /**
     * The matches of the objects contained in this match's objects.
     */
    EList<Match> getSubmatches();
}
