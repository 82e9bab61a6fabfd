/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.scope;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;

/**
 * A scope of whole models given by their root objects.
 */
public class DefaultComparisonScope implements IComparisonScope {

    private final Notifier left;
    private final Notifier right;
    private final Notifier origin;

    public DefaultComparisonScope(Notifier left, Notifier right, Notifier origin) {
        this.left = left;
        this.right = right;
        this.origin = origin;
    }

    @Override
    public Notifier getLeft() {
        return left;
    }

    @Override
    public Notifier getRight() {
        return right;
    }

    @Override
    public Notifier getOrigin() {
        return origin;
    }

    @Override
    public Set<String> getNsURIs() {
        Set<String> ret = new LinkedHashSet<>();
        for (Notifier root : new Notifier[] {left, right, origin}) {
            if (root instanceof EObject) {
                addNsURI((EObject) root, ret);
                for (Iterator<EObject> it = ((EObject) root).eAllContents(); it.hasNext();) {
                    addNsURI(it.next(), ret);
                }
            }
        }
        return ret;
    }

    private static void addNsURI(EObject eObject, Set<String> nsURIs) {
        EPackage ePackage = eObject.eClass().getEPackage();
        if (ePackage != null && ePackage.getNsURI() != null) {
            nsURIs.add(ePackage.getNsURI());
        }
    }
}
