/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.postprocessor;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.scope.IComparisonScope;

/**
 * Adjusts a comparison after each of its steps; this stand-in only matches, so only postMatch is
 * called.
 */
public interface IPostProcessor {

    void postMatch(Comparison comparison, Monitor monitor);

    void postDiff(Comparison comparison, Monitor monitor);

    void postRequirements(Comparison comparison, Monitor monitor);

    void postEquivalences(Comparison comparison, Monitor monitor);

    void postConflicts(Comparison comparison, Monitor monitor);

    void postComparison(Comparison comparison, Monitor monitor);

    /**
     * A post processor with the models it applies to: those whose package namespace URI matches a
     * pattern.
     */
    interface Descriptor {

        IPostProcessor getPostProcessor();

        Pattern getNsURI();

        interface Registry<K> {

            /**
             * Registers the descriptor under the key, replacing and returning the one registered
             * there before.
             */
            Descriptor put(K key, Descriptor descriptor);

            /**
             * The post processors that apply to the scope, in the order they were registered.
             */
            List<IPostProcessor> getPostProcessors(IComparisonScope scope);
        }
    }
}
