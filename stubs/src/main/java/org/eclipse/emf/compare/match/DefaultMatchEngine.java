/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.match;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.match.eobject.EditionDistance;
import org.eclipse.emf.compare.match.eobject.EqualityHelperExtensionProviderDescriptorRegistryImpl;
import org.eclipse.emf.compare.match.eobject.IEObjectMatcher;
import org.eclipse.emf.compare.match.eobject.ProximityEObjectMatcher;
import org.eclipse.emf.compare.match.eobject.WeightProviderDescriptorRegistryImpl;
import org.eclipse.emf.compare.scope.IComparisonScope;
import org.eclipse.emf.compare.utils.UseIdentifiers;
import org.eclipse.emf.ecore.EObject;

/**
 * Hands every object of the scope's models to the object matcher and returns the comparison it
 * filled.
 */
public class DefaultMatchEngine implements IMatchEngine {

    private final IEObjectMatcher eObjectMatcher;
    private final IComparisonFactory comparisonFactory;

    public DefaultMatchEngine(IEObjectMatcher eObjectMatcher, IComparisonFactory comparisonFactory) {
        this.eObjectMatcher = eObjectMatcher;
        this.comparisonFactory = comparisonFactory;
    }

    @Override
    public Comparison match(IComparisonScope scope, Monitor monitor) {
        Comparison comparison = comparisonFactory.createComparison();
        eObjectMatcher.createMatches(comparison, allContents(scope.getLeft()), allContents(scope.getRight()),
            allContents(scope.getOrigin()), monitor);
        return comparison;
    }

    /**
     * A matcher comparing objects by content with the standard edition distance.
     */
    public static IEObjectMatcher createDefaultEObjectMatcher(UseIdentifiers useIDs) {
        // This stub ignores useIDs; the library can match by identifiers.
        return new ProximityEObjectMatcher(new EditionDistance(WeightProviderDescriptorRegistryImpl.createStandaloneInstance(),
            EqualityHelperExtensionProviderDescriptorRegistryImpl.createStandaloneInstance()));
    }

    /**
     * The root and everything it contains, containers before their contents.
     */
    private static Iterator<EObject> allContents(Notifier root) {
        List<EObject> ret = new ArrayList<>();
        // A Resource or ResourceSet root gives no objects here, unlike the library's engine.
        if (root instanceof EObject) {
            ret.add((EObject) root);
            ((EObject) root).eAllContents().forEachRemaining(ret::add);
        }
        return ret.iterator();
    }
}
