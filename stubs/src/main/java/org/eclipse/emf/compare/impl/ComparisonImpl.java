/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.impl;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.util.EContentAdapter;

/**
 * A comparison that looks matches up through an index of the matched objects, dropped whenever a
 * match or the match tree changes.
 */
public class ComparisonImpl extends DynamicEObjectImpl implements Comparison {

    private Map<EObject, Match> index;

    public ComparisonImpl() {
        super(CompareModel.COMPARISON);
        eAdapters().add(new EContentAdapter() {
            @Override
            public void notifyChanged(Notification notification) {
                super.notifyChanged(notification);
                if (!notification.isTouch()) {
                    synchronized (ComparisonImpl.this) {
                        index = null;
                    }
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public EList<Match> getMatches() {
        return (EList<Match>) eGet(CompareModel.COMPARISON_MATCHES);
    }

    @Override
    public synchronized Match getMatch(EObject element) {
        if (element == null) {
            return null;
        }
        if (index == null) {
            index = new IdentityHashMap<>();
            for (Iterator<EObject> it = eAllContents(); it.hasNext();) {
                EObject next = it.next();
                if (next instanceof Match) {
                    Match match = (Match) next;
                    // Only the left and right sides are indexed; the library's getMatch also finds
                    // an object on the origin side.
                    put(match.getLeft(), match);
                    put(match.getRight(), match);
                }
            }
        }
        return index.get(element);
    }

    private void put(EObject element, Match match) {
        if (element != null) {
            index.putIfAbsent(element, match);
        }
    }
}
