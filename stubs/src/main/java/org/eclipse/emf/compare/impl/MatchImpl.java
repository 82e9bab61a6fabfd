/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class MatchImpl extends DynamicEObjectImpl implements Match {

    public MatchImpl() {
        super(CompareModel.MATCH);
    }

    @Override
    public EObject getLeft() {
        return (EObject) eGet(CompareModel.MATCH_LEFT);
    }

    @Override
    public void setLeft(EObject value) {
        eSet(CompareModel.MATCH_LEFT, value);
    }

    @Override
    public EObject getRight() {
        return (EObject) eGet(CompareModel.MATCH_RIGHT);
    }

    @Override
    public void setRight(EObject value) {
        eSet(CompareModel.MATCH_RIGHT, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public EList<Match> getSubmatches() {
        return (EList<Match>) eGet(CompareModel.MATCH_SUBMATCHES);
    }
}
