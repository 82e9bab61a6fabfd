/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.match;

import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.impl.ComparisonImpl;

public class DefaultComparisonFactory implements IComparisonFactory {

    /**
     * @param equalityHelperFactory not needed by the comparisons of this stand-in.
     */
    public DefaultComparisonFactory(IEqualityHelperFactory equalityHelperFactory) {
    }

    /**
     * This stub attaches no equality helper, unlike the library.
     */
    @Override
    public Comparison createComparison() {
        return new ComparisonImpl();
    }
}
